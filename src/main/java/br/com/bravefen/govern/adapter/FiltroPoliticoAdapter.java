/*
 * Lists filter choices in one flat list: a cargo heading, the Cargo entries, a partido heading,
 * then the Partido entries. Heading rows use view type 1 and a title layout. Other rows use type 2
 * with a checkbox, and tapping one flips the selecionado flag on the model object and redraws that
 * row. The selection lives on the Cargo and Partido objects themselves, so callers read it back
 * from getItems or from their own references to those objects.
 */
package br.com.bravefen.govern.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.model.Cargo;
import br.com.bravefen.govern.model.Partido;

import java.util.ArrayList;
import java.util.List;

public class FiltroPoliticoAdapter extends RecyclerView.Adapter {

    /**
     * Holds Strings for the two headings and Cargo or Partido objects for the rest. The item bind
     * and the click handler throw IllegalArgumentException for any other type.
     */
    private final List<Object> items; // títulos, cargos e partidos
    /**
     * Index of the second heading, equal to cargos.size() + 1. For example, with 3 cargos, items 0
     * and 4 are headings and items 1 to 3 are cargos.
     */
    private final int partidoPosition;

    public FiltroPoliticoAdapter(Context context, List<Cargo> cargos, List<Partido> partidos) {
        // Capacity covers both lists plus the two heading strings.
        items = new ArrayList<>(cargos.size() + partidos.size() + 2);
        items.add(context.getString(R.string.cargo));
        items.addAll(cargos);
        partidoPosition = items.size();
        items.add(context.getString(R.string.partido));
        items.addAll(partidos);
    }

    abstract class FiltroViewHolder extends RecyclerView.ViewHolder {
        FiltroViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Receives the item already fetched by position in bindItem, so each holder only has to
         * draw it.
         */
        abstract void bind(Object item);
    }

    private class FiltroTituloViewHolder extends FiltroViewHolder {

        private TextView titulo;

        FiltroTituloViewHolder(View itemView) {
            super(itemView);
            titulo = (TextView) itemView.findViewById(R.id.titulo);
        }

        @Override
        void bind(Object item) {
            titulo.setText(item.toString());
        }
    }

    private class FiltroItemViewHolder extends FiltroViewHolder {

        private TextView titulo;
        private CheckBox checkBox;

        FiltroItemViewHolder(View itemView) {
            super(itemView);

            // The checkbox holds no state of its own. The tap toggles the model flag and
            // notifyItemChanged rebinds the row, so the checkbox is redrawn from the new value.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        Object item = items.get(position);
                        if (item instanceof Cargo) {
                            Cargo cargo = (Cargo) item;
                            cargo.setSelecionado(!cargo.isSelecionado());
                        }
                        else if (item instanceof Partido) {
                            Partido partido = (Partido) item;
                            partido.setSelecionado(!partido.isSelecionado());
                        }
                        else {
                            // Reached only if items holds something other than a String, Cargo or
                            // Partido at a type-2 position.
                            throw new IllegalArgumentException("Tipo de objeto inválido para lista: " + item.getClass());
                        }

                        // Redraws just the tapped row.
                        notifyItemChanged(position);
                    }
                }
            });

            titulo = (TextView) itemView.findViewById(R.id.titulo);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }

        @Override
        void bind(Object item) {
            if (item instanceof Cargo) {
                Cargo cargo = (Cargo) item;
                titulo.setText(cargo.getDescricaoCargo());
                checkBox.setChecked(cargo.isSelecionado());
            }
            else if (item instanceof Partido) {
                Partido partido = (Partido) item;
                titulo.setText(partido.getSiglaPartido());
                checkBox.setChecked(partido.isSelecionado());
            }
            else {
                throw new IllegalArgumentException("Tipo de objeto inválido para lista: " + item.getClass());
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a heading and 2 a selectable row; createFiltroViewHolder relies on the same
        // numbers. For example, with 2 cargos, positions 0 and 3 give 1, and positions 1, 2 and 4
        // onward give 2.
        return position == 0 || position == partidoPosition ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFiltroViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FiltroViewHolder) holder, position);
    }

    public void bindItem(FiltroViewHolder holder, int position) {
        Object item = items.get(position);
        holder.bind(item);
    }

    public FiltroViewHolder createFiltroViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        FiltroViewHolder holder;
        // Type 1 gets the title-only layout; every other type gets the checkbox row.
        if (viewType == 1) {
            View itemView = inflater.inflate(R.layout.item_filtro_politico_titulo, parent, false);
            holder = new FiltroTituloViewHolder(itemView);
        }
        else {
            View itemView = inflater.inflate(R.layout.item_filtro_politico_item, parent, false);
            holder = new FiltroItemViewHolder(itemView);
        }

        return holder;
    }

    /**
     * Returns the live list, so a caller walking it meets the two heading Strings alongside the
     * Cargo and Partido objects and sees their current selecionado flags.
     */
    public List<Object> getItems() {
        return items;
    }
}

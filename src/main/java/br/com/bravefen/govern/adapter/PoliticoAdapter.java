/*
 * Shows Politico rows (photo, name, short description and an optional selection checkbox) from a
 * filtered copy of a full list. Row taps report the politician and its position in the filtered
 * list. filter remembers the last query and the cargo and partido id lists, and setPoliticos
 * reapplies them, so a new data set arrives already filtered. getSelecionados scans the full list,
 * so selected politicians hidden by the filter are still returned.
 */
package br.com.bravefen.govern.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.model.Politico;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.Normalizer;
import java.util.ArrayList;

public class PoliticoAdapter extends RecyclerView.Adapter {

    public interface PoliticoClickListener {
        void onPoliticoClick(Politico politico, int position);
    }

    private PoliticoClickListener listener;
    /**
     * Inflated for every row. A layout without the selecionado view leaves checkBox null.
     */
    private int layoutRes;
    private ArrayList<Politico> allPoliticos;
    /**
     * What is shown. Positions from getAdapterPosition and bindPolitico index into this list, not
     * into allPoliticos.
     */
    private ArrayList<Politico> filteredPoliticos;

    /**
     * Last filter arguments. They start empty, so setPoliticos before any filter call shows every
     * politician.
     */
    private String query;
    private ArrayList<Integer> cargoIds;
    private ArrayList<Integer> partidoIds;

    public PoliticoAdapter(PoliticoClickListener listener, int layoutRes) {
        this.listener = listener;
        this.layoutRes = layoutRes;
        allPoliticos = new ArrayList<>();
        filteredPoliticos = new ArrayList<>();
        query = "";
        cargoIds = new ArrayList<>();
        partidoIds = new ArrayList<>();
    }

    class PoliticoViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView fotoPolitico;
        TextView nomePolitico;
        TextView descricaoResumida;
        CheckBox checkBox;

        PoliticoViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        Politico politico = filteredPoliticos.get(position);
                        listener.onPoliticoClick(politico, position);
                    }
                }
            });

            fotoPolitico = (SimpleDraweeView) itemView.findViewById(R.id.fotoPolitico);
            nomePolitico = (TextView) itemView.findViewById(R.id.nomePolitico);
            descricaoResumida = (TextView) itemView.findViewById(R.id.descricaoResumida);

            // Opcional
            checkBox = (CheckBox) itemView.findViewById(R.id.selecionado);
        }
    }

    /**
     * True when the id of any current cargo is in cargoIds. A politician with no current cargos
     * never matches a non-empty list.
     */
    private boolean hasCargo(Politico politico, ArrayList<Integer> cargoIds) {
        for (Politico.CargoAtual cargoAtual : politico.getCargosAtuais()) {
            if (cargoIds.contains(cargoAtual.getIdCargo())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The party is read from each current cargo, so a match on any one of them is enough.
     */
    private boolean hasPartido(Politico politico, ArrayList<Integer> partidoIds) {
        for (Politico.CargoAtual cargoAtual : politico.getCargosAtuais()) {
            if (partidoIds.contains(cargoAtual.getIdPartido())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getItemCount() {
        return filteredPoliticos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPoliticoViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPolitico((PoliticoViewHolder) holder, position);
    }

    public void bindPolitico(PoliticoViewHolder holder, int position) {

        if (position != RecyclerView.NO_POSITION) {
            Politico politico = filteredPoliticos.get(position);
            holder.fotoPolitico.setImageURI(politico.getUrlFoto());
            holder.nomePolitico.setText(politico.getNomePolitico());
            holder.descricaoResumida.setText(politico.getDescricaoResumida());
            // Only layouts that include the selecionado view get a checkbox; the others skip it.
            if (holder.checkBox != null) {
                holder.checkBox.setChecked(politico.isSelecionado());
            }
        }
    }

    public void filter(String query, ArrayList<Integer> cargoIds, ArrayList<Integer> partidoIds) {
        this.query = query;
        this.cargoIds = cargoIds;
        this.partidoIds = partidoIds;

        // Trimmed before the empty test, so a query of only spaces counts as no text filter.
        String normalizado = query.trim();
        if (normalizado.isEmpty() && cargoIds.isEmpty() && partidoIds.isEmpty()) {
            // A copy, so filteredPoliticos and allPoliticos stay separate lists.
            filteredPoliticos = new ArrayList<>(allPoliticos);
            notifyDataSetChanged();
        }
        else {
            if (!normalizado.isEmpty()) {
                // NFD splits accented letters into a base letter plus combining marks, and the
                // regex strips the marks. For example, " José " becomes "jose". It matches only if
                // getNomeNormalizado holds names in the same accent-free lower-case form.
                normalizado = Normalizer.normalize(normalizado, Normalizer.Form.NFD)
                        .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                        .toLowerCase();
            }
            filteredPoliticos = new ArrayList<>();

            for (Politico politico : allPoliticos) {

                // All three tests must pass, and an empty criterion accepts everyone. For example,
                // query "silva" with cargoIds [3] and partidoIds [] keeps only names containing
                // "silva" that hold cargo 3.
                if ((normalizado.isEmpty() || politico.getNomeNormalizado().contains(normalizado)) &&
                        (cargoIds.isEmpty() || hasCargo(politico, cargoIds)) &&
                        (partidoIds.isEmpty() || hasPartido(politico, partidoIds))) {
                    filteredPoliticos.add(politico);
                }
            }

            notifyDataSetChanged();
        }
    }

    public void setPoliticos(ArrayList<Politico> politicos) {
        // Kept by reference and filtered at once with the saved criteria.
        this.allPoliticos = politicos;
        filter(query, cargoIds, partidoIds);
    }

    public PoliticoViewHolder createPoliticoViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(layoutRes, parent, false);
        return new PoliticoViewHolder(itemView);
    }

    /**
     * Reads the selecionado flag from the models. This adapter only displays that flag and never
     * sets it.
     */
    public ArrayList<Politico> getSelecionados() {
        ArrayList<Politico> selecionados = new ArrayList<>();
        for (Politico politico : allPoliticos) {
            if (politico.isSelecionado()) {
                selecionados.add(politico);
            }
        }

        return selecionados;
    }
}

/*
 * Shows a list of City items, each row with the city name and its state's name, and hands the
 * tapped City to a CidadeListener. setCidades replaces the list and redraws every row. The row
 * click looks up the City at the holder's current adapter position, in the same list that binding
 * reads.
 */
package br.com.bravefen.govern.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.politico.City;

import java.util.ArrayList;
import java.util.List;

public class CidadeAdapter extends RecyclerView.Adapter {

    public interface CidadeListener {
        void onCidadeClick(City cidade);
    }

    private CidadeListener listener;
    /**
     * Starts empty, so getItemCount is 0 before setCidades. Afterwards it is the caller's own
     * list, and edits made to it outside show only after the next notify.
     */
    private List<City> cidades;

    public CidadeAdapter(CidadeListener listener) {
        this.listener = listener;
        cidades = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return cidades.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCidadeViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCidade((CidadeViewHolder) holder, position);
    }

    public void bindCidade(CidadeViewHolder holder, int position) {
        // Skips NO_POSITION (-1), which would otherwise make cidades.get throw when bindCidade is
        // called directly.
        if (position != RecyclerView.NO_POSITION) {
            City cidade = cidades.get(position);
            holder.nomeCidade.setText(cidade.getNomeCidade());
            // Each City needs a non-null getEstado(), or binding throws.
            holder.nomeEstado.setText(cidade.getEstado().getNomeEstado());
        }
    }

    public void setCidades(List<City> cidades) {
        this.cidades = cidades;
        notifyDataSetChanged();
    }

    public CidadeViewHolder createCidadeViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_cidade, parent, false);
        return new CidadeViewHolder(itemView);
    }

    class CidadeViewHolder extends RecyclerView.ViewHolder {
        TextView nomeCidade;
        TextView nomeEstado;

        CidadeViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is NO_POSITION while the row is being removed or before
                    // layout catches up with a data change, so such taps are dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        City cidade = cidades.get(position);
                        // A null listener is allowed; taps are then ignored.
                        if (listener != null) {
                            listener.onCidadeClick(cidade);
                        }
                    }
                }
            });

            nomeCidade = (TextView) itemView.findViewById(R.id.nomeCidade);
            nomeEstado = (TextView) itemView.findViewById(R.id.nomeEstado);
        }
    }
}

/*
 * Shows the names in a list of Politico and lets the user drop one with the row's remove icon.
 * Removal edits the held list in place, animates the row out and then calls the RemoveListener, so
 * the owner can read the shorter list through getPoliticos. setPoliticos keeps the caller's list
 * itself, so that list shrinks too as rows are removed.
 */
package br.com.bravefen.govern.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.model.Politico;

import java.util.ArrayList;

public class MarcacaoPoliticoAdapter extends RecyclerView.Adapter {

    public interface RemoveListener {
        void onPoliticoRemoved();
    }

    private ArrayList<Politico> politicos = new ArrayList<>();
    /**
     * Called after every removal without a null check, so the constructor needs a non-null
     * RemoveListener.
     */
    private RemoveListener listener;

    public MarcacaoPoliticoAdapter(RemoveListener listener) {
        this.listener = listener;
    }

    class MarcacaoViewHolder extends RecyclerView.ViewHolder {
        TextView nomePolitico;

        MarcacaoViewHolder(View itemView) {
            super(itemView);
            nomePolitico = (TextView) itemView.findViewById(R.id.nomePolitico);
            ImageView removerPolitico = (ImageView) itemView.findViewById(R.id.removerPolitico);
            // Only the remove icon responds to taps; the row itself has no click handler.
            removerPolitico.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION (-1) appears while a row is mid-removal, so a double tap cannot
                    // remove a second item or index out of range.
                    if (position != RecyclerView.NO_POSITION) {
                        removeAt(position);
                    }
                }
            });
        }
    }

    /**
     * The list is changed before notifyItemRemoved, so the RecyclerView's new count matches
     * getItemCount. The listener runs last and already sees the list without the item.
     */
    private void removeAt(int position) {
        politicos.remove(position);
        notifyItemRemoved(position);
        listener.onPoliticoRemoved();
    }

    @Override
    public int getItemCount() {
        return politicos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMarcacaoViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPolitico((MarcacaoViewHolder) holder, position);
    }

    public void bindPolitico(MarcacaoViewHolder holder, int position) {
        Politico politico = politicos.get(position);
        holder.nomePolitico.setText(politico.getNomePolitico());
    }

    public void setPoliticos(ArrayList<Politico> politicos) {
        // Kept by reference and redrawn in full, without item animations.
        this.politicos = politicos;
        notifyDataSetChanged();
    }

    public MarcacaoViewHolder createMarcacaoViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_marcacao_politico, parent, false);
        return new MarcacaoViewHolder(itemView);
    }

    /**
     * Returns the live list, with every removal already applied.
     */
    public ArrayList<Politico> getPoliticos() {
        return politicos;
    }
}

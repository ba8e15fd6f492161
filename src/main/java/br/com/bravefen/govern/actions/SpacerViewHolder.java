/*
 * An empty full-width row 88 dp tall; bind does nothing because the row shows no data.
 */
package br.com.bravefen.govern.actions;

import android.view.View;
import android.view.ViewGroup;

import br.com.bravefen.govern.network.Dimens;

public class SpacerViewHolder extends ItemViewHolder {
    public SpacerViewHolder(final View itemView) {
        super(itemView);

        // The 88 dp height is converted to pixels for this device's density.
        int spacerSize = Dimens.instance.dpToPx(itemView.getContext(), 88);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacerSize));
    }

    @Override
    public void bind(final int adapterPosition) {
        // no-op
    }
}

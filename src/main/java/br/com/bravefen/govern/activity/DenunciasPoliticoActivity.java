/*
 * Shows a politician's feed of the comment type under the R.string.denuncias title. loadContent
 * builds the fragment from commentTypeValue() and getPoliticoId().
 */
package br.com.bravefen.govern.activity;

import android.support.v4.app.Fragment;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.abuse.PoliticoFeedFragment;

public final class DenunciasPoliticoActivity
        extends BasePoliticoFeedActivity {
    @Override
    public int getTitleRes() {
        return R.string.denuncias;
    }

    @Override
    public void loadContent() {
        Fragment fragment = PoliticoFeedFragment.Companion.newInstance(PoliticoFeedFragment.Companion.commentTypeValue(), getPoliticoId());
        // Uses replace rather than add, so a second loadContent swaps the fragment instead of
        // stacking another.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }
}

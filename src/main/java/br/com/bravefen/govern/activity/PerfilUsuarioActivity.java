/*
 * Shows a user's profile in a ProfileFragment for the id passed as the idUsuario extra, and
 * finishes at once if that extra is absent. When the caller also passed a posicao extra, leaving
 * by back or by the home button returns the fragment's profile user together with that position.
 * If the fragment has no user, a cancelled result is returned instead.
 */
package br.com.bravefen.govern.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.abuse.ProfileFragment;
import br.com.bravefen.govern.model.Usuario;

public class PerfilUsuarioActivity extends android.support.v7.app.AppCompatActivity {

	private ProfileFragment fragment;

	private void setupLayout() {
		setContentView(R.layout.activity_perfil);
		getSupportFragmentManager().beginTransaction().replace(R.id.perfil_usuario_fragment_container, fragment).commit();
	}

	private void sendResult() {
		if (getIntent().hasExtra("posicao")) {
			Usuario user = fragment.getProfileUser();
			if (user == null) {
				setResult(RESULT_CANCELED);
			} else {
				int posicao = getIntent().getExtras().getInt("posicao");
				Intent data = new Intent();
				data.putExtra("perfilUsuario", user);
				// The position goes back under the idUsuario key, not under posicao.
				data.putExtra("idUsuario", posicao);
				setResult(RESULT_OK, data);
			}
		}
	}

	@Override
	public void onBackPressed() {
		sendResult();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getIntent().hasExtra("idUsuario")) {
			finish();
			return;
		}

		fragment = ProfileFragment.newInstance(getIntent().getExtras().getInt("idUsuario"));
		setupLayout();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				sendResult();
				supportFinishAfterTransition();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}

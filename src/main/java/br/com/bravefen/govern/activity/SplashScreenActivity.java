/*
 * Shows the splash layout and, half a second later, routes the user. Login opens when no token or
 * user is stored in Session, EscolherCidadeVotacaoActivity opens when the user is logged in
 * without a city, and the main screen opens otherwise. A launch carrying an idNotificacao extra
 * also opens the notification center with parameters read from the extras, and the intro opens
 * when Session says it has not been viewed yet. The delayed navigation is removed in onDestroy, so
 * leaving early starts nothing.
 */
package br.com.bravefen.govern.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.model.Notificacao;
import br.com.bravefen.govern.network.Session;
import br.com.bravefen.govern.politico.City;
import br.com.bravefen.govern.politico.User;

public final class SplashScreenActivity extends android.support.v7.app.AppCompatActivity {

	private final Handler handler = new Handler();
	private Runnable navigationRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		navigationRunnable = new Runnable() {
			@Override
			public final void run() {
				Intent mainIntent;
				String tokenId = Session.getTokenId(SplashScreenActivity.this);
				User user = Session.getUser(SplashScreenActivity.this);
				City cidade = Session.getUserCity(SplashScreenActivity.this);

				if (tokenId != null && user != null) {
					if (cidade == null) {
						mainIntent = new Intent(SplashScreenActivity.this, EscolherCidadeVotacaoActivity.class);
					} else {
						mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
					}
				} else {
					mainIntent = new Intent(SplashScreenActivity.this, LoginActivity.class);
				}
				// Later startActivity calls stack above this one, so the notification and intro
				// screens appear on top of the destination, with the intro topmost.
				startActivity(mainIntent);

				if (getIntent().hasExtra("idNotificacao")) {
					Notificacao.Parametros parametrosNotificacao = Notificacao.Parametros.Companion.fromBundle(getIntent().getExtras());
					Intent intent = new Intent(SplashScreenActivity.this, CentralNotificacaoActivity.class);
					intent.putExtra("parametrosNotificacao", parametrosNotificacao);
					startActivity(intent);
				}

				if (!Session.isIntroViewed(SplashScreenActivity.this)) {
					Intent intent = new Intent(SplashScreenActivity.this, IntroActivity.class);
					startActivity(intent);
				}

				finish();
			}
		};
		handler.postDelayed(navigationRunnable, 500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(navigationRunnable);
	}
}

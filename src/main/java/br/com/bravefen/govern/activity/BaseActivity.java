/*
 * Gives subclasses a Retrofit instance built in onCreate from a shared OkHttp client, cancels that
 * client's calls when the activity is destroyed, and finishes the screen when the toolbar home
 * button is pressed.
 */
package br.com.bravefen.govern.activity;

import android.os.Bundle;
import android.view.MenuItem;

import br.com.bravefen.govern.network.NetworkProvider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {

	protected Retrofit retrofit;

	private OkHttpClient httpClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		httpClient = NetworkProvider.instance.createHttpClient(this);
		retrofit = NetworkProvider.instance.createRetrofit(this, httpClient);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Queued and running calls end as cancelled, which subclass callbacks check with
		// isCanceled before showing errors.
		httpClient.dispatcher().cancelAll();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		if (item.getItemId() == android.R.id.home) {
			this.finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	protected final Retrofit getRetrofit() {
		return this.retrofit;
	}
}

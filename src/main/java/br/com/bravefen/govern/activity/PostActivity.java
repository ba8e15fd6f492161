/*
 * Hosts a PostFragment for the Post passed as a serialized post extra, and finishes at once
 * without it. On back or home it returns the fragment's current post together with the adapter
 * position it was opened with, so the caller can update that row. The position is -1 when none was
 * passed.
 */
package br.com.bravefen.govern.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.view.MenuItem;

import br.com.bravefen.govern.R;
import br.com.bravefen.govern.abuse.PostFragment;
import br.com.bravefen.govern.politico.Post;

public class PostActivity extends android.support.v7.app.AppCompatActivity {

	private PostFragment postFragment;
	private int adapterPosition;

	private void setupLayout() {
		setContentView(R.layout.activity_post);
	}

	private void loadPost() {
		Post post = (Post) getIntent().getSerializableExtra("post");
		adapterPosition = getIntent().getIntExtra("adapterPosition", -1);
		postFragment = PostFragment.Companion.newInstance(post);
		getSupportFragmentManager().beginTransaction().replace(R.id.post_fragment_container, postFragment).commit();
	}

	public void setResultPost(Post post) {
		Intent data = new Intent();
        data.putExtra("post", post);
        data.putExtra("adapterPosition", adapterPosition);
        setResult(RESULT_OK, data);
	}

	@Override
	public void onBackPressed() {
		setResultPost(postFragment.getPost());
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!getIntent().hasExtra("post")) {
			finish();
			return;
		}

		// Shared-element transitions exist only from Lollipop on, so older versions skip the
		// bounds animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setSharedElementEnterTransition(new ChangeBounds());
			getWindow().setSharedElementExitTransition(new ChangeBounds());
		}

		setupLayout();
		loadPost();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				setResultPost(postFragment.getPost());
				// supportFinishAfterTransition plays the shared-element return animation where it
				// is supported, unlike a plain finish.
				supportFinishAfterTransition();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}

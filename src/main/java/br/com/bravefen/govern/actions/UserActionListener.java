/*
 * Callbacks from the profile header row: follower lists, follow or edit, picture.
 */
package br.com.bravefen.govern.actions;

import br.com.bravefen.govern.model.Usuario;

public interface UserActionListener {
    void openFollowers(Usuario user);

    void onFollowClicked(Usuario user, ProfileViewHolder holder);

    void openImage(String url);

    void openFollowing(Usuario user);
}

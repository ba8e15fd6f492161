/*
 * Keeps session state in two private SharedPreferences files. GovernToken holds only the auth
 * token, while GovernUsuario holds the user, the user's city, the selected city and the intro
 * flag. Objects are stored as Gson JSON strings and decoded on every read. NetworkProvider reads
 * the token only when it builds an HTTP client, so a client built before saveToken sends no auth
 * header. logout wipes both files and then starts a service to delete the Firebase token.
 */
package br.com.bravefen.govern.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.bravefen.govern.politico.City;
import br.com.bravefen.govern.politico.User;
import br.com.bravefen.govern.notification.FirebaseDeleteTokenService;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Provides access to session data.
 */
public class Session {

    private static final Gson gson;

    static {
        gson = new Gson();
    }

    /**
     * Returns null when the stored JSON can't be parsed, so a corrupt entry reads as absent.
     */
    private static <T> T fromJson(String json, Class<T> clazz) {
        T value = null;
        try {
            value = gson.fromJson(json, clazz);
        } catch (JsonSyntaxException jse) {
            jse.printStackTrace();
        }
        return value;
    }

    private static String toJson(Object object) {
        String json = null;
        try {
            json = gson.toJson(object);
        } catch (JsonSyntaxException jse) {
            jse.printStackTrace();
        }
        return json;
    }

    public static String getTokenId(Context context) {
        return context.getSharedPreferences("GovernToken", Context.MODE_PRIVATE).getString("TokenId", null);
    }

    /**
     * apply() writes to disk asynchronously, but the next getTokenId sees the new value right away
     * in memory.
     */
    public static void saveToken(Context context, String tokenId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("GovernToken", Context.MODE_PRIVATE).edit();
        editor.putString("TokenId", tokenId);
        editor.apply();
    }

    public static void saveUser(Context context, User usuario) {
        // Passing null stores null, which SharedPreferences treats as removing the key, so getUser
        // then returns null.
        String user = usuario != null ? toJson(usuario) : null;
        SharedPreferences.Editor editor = context.getSharedPreferences("GovernUsuario", Context.MODE_PRIVATE).edit();
        editor.putString("Usuario", user);
        editor.apply();
    }

    public static User getUser(Context context) {
        String user = context.getSharedPreferences("GovernUsuario", Context.MODE_PRIVATE).getString("Usuario", null);
        return user != null ? fromJson(user, User.class) : null;
    }

    /**
     * Shared by the user-city and selected-city accessors, which differ only in their key.
     */
    private static City loadCity(Context context, String key) {
        String cidade = context.getSharedPreferences("GovernUsuario", Context.MODE_PRIVATE).getString(key, null);
        return cidade != null ? fromJson(cidade, City.class) : null;
    }

    private static void saveCity(Context context, City cidade, String key) {
        String cidade_json = cidade != null ? toJson(cidade) : null;
        SharedPreferences.Editor editor = context.getSharedPreferences("GovernUsuario", Context.MODE_PRIVATE).edit();
        editor.putString(key, cidade_json);
        editor.apply();
    }

    public static void saveUserCity(Context context, City cidade) {
        saveCity(context, cidade, "CidadeUsuario");
    }

    public static City getUserCity(Context context) {
        return loadCity(context, "CidadeUsuario");
    }

    public static void saveSelectedCity(Context context, City cidade) {
        saveCity(context, cidade, "CidadeSelecionada");
    }

    public static City getSelectedCity(Context context) {
        return loadCity(context, "CidadeSelecionada");
    }

    /**
     * Stays false until markIntroViewed runs, and becomes false again after logout, because the
     * flag lives in the GovernUsuario file that logout clears.
     */
    public static boolean isIntroViewed(Context context) {
        return context.getSharedPreferences("GovernUsuario", Context.MODE_PRIVATE).getBoolean("IntroVisualizada", false);
    }

    public static void markIntroViewed(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("GovernUsuario", Context.MODE_PRIVATE).edit();
        editor.putBoolean("IntroVisualizada", true);
        editor.apply();
    }

    public static void logout(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("GovernToken", Context.MODE_PRIVATE).edit();
        // clear() wipes every key in the file, not just TokenId.
        editor.clear();
        editor.apply();

        editor = context.getSharedPreferences("GovernUsuario", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();

        // The Firebase token deletion starts only after both local files have been cleared.
        context.startService(new Intent(context, FirebaseDeleteTokenService.class));
    }
}

/*
 * Reads ArrayList extras from an Intent or Bundle through unchecked casts; element types are never
 * checked.
 */
package br.com.bravefen.govern.network;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class SerializableExtras {

    public static SerializableExtras instance = null;

    private SerializableExtras() {
        instance = this;
    }

    static {
        new SerializableExtras();
    }

    public final <T> ArrayList<T> getArrayListFromIntent(Intent intent, String name) {
        // Returns null when the extra is missing, and throws ClassCastException when it holds a
        // Serializable that isn't an ArrayList.
        return (ArrayList)intent.getSerializableExtra(name);
    }

    public final <T> ArrayList<T> getArrayListFromBundle(Bundle bundle, String name) {
        // Follows the same null and cast rules as the Intent version.
        return (ArrayList)bundle.getSerializable(name);
    }

}

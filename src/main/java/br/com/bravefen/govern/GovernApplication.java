/*
 * Sets up process-wide state when the app starts. In any process other than LeakCanary's analyzer
 * process, it installs the leak watcher. It then replaces the Typeface DEFAULT and SANS_SERIF
 * static fields, by reflection, with a typeface loaded from assets. Last, it initializes Fresco
 * with an OkHttp-backed image pipeline.
 */
package br.com.bravefen.govern;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import okhttp3.OkHttpClient;

import java.lang.reflect.Field;

public class GovernApplication extends Application {

    private RefWatcher refWatcher;

    /**
     * Casts the application context to this class, so it throws unless GovernApplication is the
     * app's Application class. It returns null in the analyzer process, where install is skipped.
     */
    public static RefWatcher getRefWatcher(Context context) {
        return ((GovernApplication) context.getApplicationContext()).refWatcher;
    }

    private static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        setTypefaceField(defaultFontNameToOverride, Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets));
    }

    /**
     * Writes a private static Typeface field by name through reflection. If the field is missing
     * or cannot be set, the exception is printed and the field keeps its old value, so startup
     * goes on with the stock font.
     */
    protected static void setTypefaceField(String staticTypefaceFieldName,Typeface newTypeface) {
        try {
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The analyzer process only runs LeakCanary's heap analysis, so the watcher, fonts and
        // image pipeline are set up in the app process alone.
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            refWatcher = LeakCanary.install(this);

            // Alterar a fonte padrão
            overrideFont(this,"DEFAULT", "TitilliumWeb-Regular.ttf");
            // Done in onCreate, before any activity inflates views, so text using the default or
            // sans-serif typeface picks up the asset font.
            overrideFont(this,"SANS_SERIF", "TitilliumWeb-Regular.ttf");

            // Fresco
           Fresco.initialize(this, OkHttpImagePipelineConfigFactory.newBuilder(this, new OkHttpClient())
                   .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        }
    }
}

/*
 * Drives the reports map tab of MainActivity through a Google Map whose markers, circles and
 * camera the test can read and move. openMap can grant location permissions and plant a fresh GPS
 * fix before building the activity. It then selects the tab and waits for the map through
 * getMapAsync. Geocoding goes through the DeviceGeocoder shadow, where every Geocoder instance
 * answers from one static address list that a test sets before opening the map. Screens started
 * for result are not run: their intents are read from the activity's shadow, the screens are built
 * by hand, and their results are handed back to MainActivity.
 */
package br.com.bravefen.govern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Locale;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.MainActivity;
import br.com.bravefen.govern.activity.NovoPostActivity;
import br.com.bravefen.govern.activity.PostActivity;
import br.com.bravefen.govern.activity.SelecaoCategoriaDenunciaActivity;
import br.com.bravefen.govern.model.CategoriaDenuncia;
import br.com.bravefen.govern.network.DrawableUtils;
import br.com.bravefen.govern.politico.Report;

/**
 * Job 12: the reports map (DenunciasFragment as MainActivity's tab, SelecaoCategoriaDenunciaActivity).
 * LEGACY graphics: under NATIVE, Robolectric never ends the summary card's circular reveal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = ReportsMapTest.DeviceGeocoder.class)
public class ReportsMapTest {

    /** The device's geocoder: Robolectric's own keeps its answers per instance, and the app makes new ones. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so that every Geocoder the app creates answers with the same list. It starts
         * empty, so lookups find no address unless a test sets one.
         */
        static List<Address> addresses = List.of();

        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets the app use address lookup at all.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Ignores the coordinates and the maximum, returning the whole list whatever point is
            // asked for.
            return addresses;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // The listener form answers at once on the calling thread with the same list.
            listener.onGeocode(addresses);
        }
    }

    /**
     * Both the planted device fix and the camera target expected from it.
     */
    private static final LatLng PAULISTA = new LatLng(-23.558, -46.659);

    private GovernBackend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private View tab;
    private GoogleMap map;

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.signIn("token-ana");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Opens the reports tab of the main screen, with a fresh location fix of the device or none. */
    private void openMap(boolean withLocation) throws Exception {
        if (withLocation) {
            // Granted before the activity is built, so the tab finds permission already held and
            // reads the planted fix.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(PAULISTA.latitude);
            fix.setLongitude(PAULISTA.longitude);
            // The fix is stamped with the current time so that it counts as fresh.
            fix.setTime(System.currentTimeMillis());
            LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.denuncias);
        TestSupport.settle(100);
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content);
        tab = fragment.getView();
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.mapa)).getMapAsync(m -> map = m);
        TestSupport.waitUntil(() -> map != null);
    }

    private Marker marker(LatLng at) {
        // Positions are compared with LatLng equality, so only a marker at exactly these
        // coordinates matches; otherwise null.
        return map.getMarkers().stream().filter(m -> m.getPosition().equals(at)).findFirst().orElse(null);
    }

    private static boolean shows(View view, String text) {
        // isShown also requires every ancestor to be visible, so text inside a hidden card does
        // not count. The search recurses depth-first into child groups.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The whole view shows: none of it lies below the content area, behind the bottom navigation. */
    private static boolean whole(View view) {
        Rect visible = new Rect();
        // getGlobalVisibleRect returns false when nothing is visible. Otherwise a 200 px card with
        // 50 px behind the navigation gives a visible height of 150, so it is not whole.
        return view.getGlobalVisibleRect(visible) && visible.height() == view.getHeight();
    }

    @Test
    public void reportsAroundTheDeviceLocationOpenFromTheSummaryCard() throws Exception {
        openMap(true);
        // Two reports lie within the radius around the fix.
        TestSupport.waitUntil(() -> map.getMarkers().size() == 2);
        assertEquals(PAULISTA.latitude, map.getCameraPosition().target.latitude, 0.001);
        assertEquals(PAULISTA, map.getCircles().get(0).getCenter());
        // The search circle is centred on the device fix with a radius of 2500.
        assertEquals(2500.0, map.getCircles().get(0).getRadius(), 0);

        // A report and an improvement, each by its own icon.
        Marker buraco = marker(new LatLng(-23.5614, -46.6559));
        // Icons are compared pixel by pixel with the drawables, telling a report marker from an
        // improvement marker.
        assertTrue(buraco.getOptions().getIcon().getBitmap().sameAs(DrawableUtils.getBitmap(app, R.drawable.ic_denuncia_mapa)));
        assertTrue(marker(new LatLng(-23.5553, -46.6625)).getOptions().getIcon().getBitmap()
                .sameAs(DrawableUtils.getBitmap(app, R.drawable.ic_benfeitoria_mapa)));

        map.clickMarker(buraco);
        // The summary card appears on click. The extra settle lets the camera animation and the
        // card's reveal finish before position and layout are checked.
        TestSupport.waitUntil(() -> shows(tab, "Buraco na via"));
        TestSupport.settle(500);
        assertEquals(buraco.getPosition(), map.getCameraPosition().target);
        assertTrue(((TextView) tab.findViewById(R.id.textoDenuncia)).getText().toString().startsWith("Buraco enorme"));
        assertTrue(whole(tab.findViewById(R.id.resumoDenuncia)));

        tab.findViewById(R.id.conteudoDenucia).performClick();
        // The post is started for result, so it shows up in getNextStartedActivityForResult.
        Intent post = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        // The post screen receives the Report itself; this one has report id 1.
        assertEquals(1, ((Report) post.getSerializableExtra("post")).getIdDenuncia());
    }

    @Test
    public void withoutLocationTheCityCentreIsFramedAndTheRegionReloadsWhereTheCameraSettles() throws Exception {
        openMap(false);
        // No permission was granted in openMap, so the activity asked for it; both are answered as
        // denied.
        int request = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(request, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // São Paulo's centre has no report within the radius.
        TestSupport.waitUntil(() -> shows(main.getWindow().getDecorView(), app.getString(R.string.nenhuma_denuncia_regiao)));
        // Without a location, the map falls back to São Paulo's centre.
        assertEquals(new LatLng(-23.5505, -46.6333), map.getCircles().get(0).getCenter());
        assertEquals(0, map.getMarkers().size());

        // The user pans to Campinas: the region reloads only once the camera has been still for 2 s.
        LatLng campinas = new LatLng(-22.9071, -47.0632);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(campinas, 14));
        // One second is short of the camera's 2 s stillness wait, so no markers may have loaded
        // yet.
        TestSupport.settle(1000);
        assertEquals(0, map.getMarkers().size());
        // After the wait, the only report near Campinas appears, and nothing else.
        TestSupport.waitUntil(() -> marker(campinas) != null);
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void newReportFromTheInclusionMode() throws Exception {
        Address paulista = new Address(Locale.getDefault());
        paulista.setAddressLine(0, "Avenida Paulista, 1000");
        paulista.setLatitude(-23.5646);
        paulista.setLongitude(-46.6527);
        // This address answers both reverse and forward lookups.
        DeviceGeocoder.addresses = List.of(paulista);
        openMap(true);
        TestSupport.waitUntil(() -> map.getMarkers().size() == 2);
        View fab = tab.findViewById(R.id.fabDenuncia);
        // The search text field is looked up inside the campoBusca container.
        EditText busca = tab.findViewById(R.id.campoBusca).findViewById(R.id.place_autocomplete_fragment);

        // The button must sit entirely above the bottom navigation.
        assertTrue(whole(fab));
        // Inclusion mode, then cancel: the reports come back.
        fab.performClick();
        assertTrue(tab.findViewById(R.id.marcadorNovaDenuncia).isShown());
        assertTrue(busca.isShown());
        // Inclusion mode clears every marker and circle, so only the centre pin marks the new
        // report's place.
        assertEquals(0, map.getMarkers().size() + map.getCircles().size());
        tab.findViewById(R.id.labelCancelar).performClick();
        assertFalse(tab.findViewById(R.id.marcadorNovaDenuncia).isShown());
        assertFalse(busca.isShown());
        TestSupport.waitUntil(() -> map.getMarkers().size() == 2);

        // Inclusion mode again: the camera's address fills the search field; a search moves the camera.
        fab.performClick();
        // The field is filled by reverse-geocoding the camera target.
        TestSupport.waitUntil(() -> "Avenida Paulista, 1000".equals(busca.getText().toString()));
        // Mutating the shared address changes what the next search returns: the camera should move
        // to latitude -23.5700 at the same longitude.
        paulista.setLatitude(-23.5700);
        busca.setText("Paulista 1500");
        busca.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.settle(100);
        LatLng place = new LatLng(-23.5700, -46.6527);
        assertEquals(place, map.getCameraPosition().target);

        assertTrue(whole(tab.findViewById(R.id.labelIncluirDenuncia)));
        // The confirm button grows in with an animation, so the check waits until it is fully
        // shown.
        TestSupport.waitUntil(() -> whole(tab.findViewById(R.id.confirmaDenuncia))); // once it has grown in
        // Confirm → category → the new report at the camera target.
        tab.findViewById(R.id.confirmaDenuncia).performClick();
        Intent selecao = shadowOf(main).getNextStartedActivityForResult().intent;
        SelecaoCategoriaDenunciaActivity categorias = Robolectric.buildActivity(SelecaoCategoriaDenunciaActivity.class, selecao).setup().get();
        RecyclerView lista = categorias.findViewById(R.id.categoriasDenuncia);
        // The category list loads from the backend and holds five rows; row 1 is "Lixo acumulado".
        TestSupport.waitUntil(() -> lista.getChildCount() == 5);
        lista.getChildAt(1).performClick();
        assertEquals("Lixo acumulado", ((CategoriaDenuncia) shadowOf(categorias).getResultIntent()
                .getSerializableExtra(SelecaoCategoriaDenunciaActivity.Companion.extraKey())).getNomeCategoria());
        // Handing the category back makes MainActivity start the new-post screen for the report.
        shadowOf(main).receiveResult(selecao, shadowOf(categorias).getResultCode(), shadowOf(categorias).getResultIntent());

        Intent novo = shadowOf(main).getNextStartedActivityForResult().intent;
        // The new report's location is the camera target after the search, not the device fix.
        assertEquals(place, novo.getParcelableExtra(NovoPostActivity.Companion.getLocalizacaoKey()));
        NovoPostActivity report = Robolectric.buildActivity(NovoPostActivity.class, novo).setup().get();
        assertEquals("Lixo acumulado", ((TextView) report.findViewById(R.id.textCategoriaDenuncia)).getText().toString());
        ((EditText) report.findViewById(R.id.texto)).setText("Lixo na calçada");
        report.findViewById(R.id.publicar).performClick();
        // The screen finishes only after publishing succeeds; its result is then passed to
        // MainActivity.
        TestSupport.waitUntil(report::isFinishing);
        shadowOf(main).receiveResult(novo, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());

        // The new report joins the two already shown, the success message appears, and inclusion
        // mode ends.
        TestSupport.waitUntil(() -> marker(place) != null);
        assertEquals(3, map.getMarkers().size());
        assertTrue(shows(main.getWindow().getDecorView(), app.getString(R.string.denuncia_criada_com_sucesso)));
        assertFalse(tab.findViewById(R.id.marcadorNovaDenuncia).isShown());
    }
}

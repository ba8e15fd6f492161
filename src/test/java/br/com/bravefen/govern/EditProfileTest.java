/*
 * Checks the edit-profile screen for Ana, user 1, against the backend replacement. The screen
 * shows her saved profile, and each of bio, education level, birth date and city is saved to the
 * backend as soon as it is confirmed. Saved values are read back through ProfileApi, not only from
 * the screen. Finally the backend is stopped so that a bio save fails. The test then checks that
 * the screen keeps the last saved bio and that the result handed back on leaving carries only
 * saved values.
 */
package br.com.bravefen.govern;

import static br.com.bravefen.govern.ProfileTest.await;
import static br.com.bravefen.govern.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import backend.GovernBackend;
import br.com.bravefen.govern.activity.EditarPerfilActivity;
import br.com.bravefen.govern.activity.EscolherCidadeVotacaoActivity;
import br.com.bravefen.govern.model.AtualizacaoPerfilResponse;
import br.com.bravefen.govern.model.CidadeRef;
import br.com.bravefen.govern.model.Usuario;
import br.com.bravefen.govern.service.ProfileApi;
import br.com.bravefen.govern.service.UserApi;

/** Job 16: editing one's own profile (EditarPerfilActivity). */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    private GovernBackend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.signIn("token-ana");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Types a bio into the bio dialog and confirms it, as a user would. */
    static void typeBio(EditarPerfilActivity activity, String bio) throws InterruptedException {
        await(activity, activity.getString(R.string.sobre_voce));
        activity.findViewById(R.id.editarBio).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(bio);
        // No wait follows the confirm, so the failure case can look for the error message instead.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The new bio shows only after a successful save, since a failed save keeps the old one.
     */
    static void editBio(EditarPerfilActivity activity, String bio) throws InterruptedException {
        typeBio(activity, bio);
        await(activity, bio);
    }

    private static AtualizacaoPerfilResponse saved() throws Exception {
        // Reads the profile as the backend stored it.
        return TestSupport.retrofit().create(ProfileApi.class).getEditProfile().execute().body();
    }

    private String day(LocalDate date) {
        // Formats with the app's medium date format in the default zone, the form the screen is
        // expected to show, so the check holds in any locale.
        return DateFormat.getMediumDateFormat(app).format(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    @Test
    public void screenIsFilledAndEachFieldIsSavedAtOnceOrKeptOnFailure() throws Exception {
        Intent intent = new Intent(app, EditarPerfilActivity.class).putExtra("idUsuario", 1);
        EditarPerfilActivity activity = Robolectric.buildActivity(EditarPerfilActivity.class, intent).setup().get();
        // The e-mail showing is taken as the sign that the profile has loaded.
        await(activity, "ana.souza@exemplo.com.br");
        for (String shown : new String[] {"Ana Souza", "São Paulo", "Ensino superior completo", day(LocalDate.of(1990, 5, 20))}) {
            await(activity, shown);
        }

        editBio(activity, "Bio nova");
        assertEquals("Bio nova", saved().getBio());

        // Row 0 of the education list maps to Ensino fundamental incompleto.
        activity.findViewById(R.id.editarGrauInstrucao).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        await(activity, "Ensino fundamental incompleto");
        assertEquals("Ensino fundamental incompleto", saved().getGrauInstrucao());

        // The picker ends at today less 16 years.
        activity.findViewById(R.id.editarDataNascimento).performClick();
        TestSupport.settle(50);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Converts the picker's max date, in milliseconds, to a local date in the default zone for
        // the comparison.
        assertEquals(LocalDate.now().minusYears(16),
                Instant.ofEpochMilli(picker.getDatePicker().getMaxDate()).atZone(ZoneId.systemDefault()).toLocalDate());
        // DatePicker months start at 0, so 1 is February and this picks 29 February 2000, a leap
        // day.
        picker.updateDate(2000, 1, 29);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        await(activity, day(LocalDate.of(2000, 2, 29)));
        // The saved date is formatted back as yyyy-MM-dd to compare it with the leap day.
        assertEquals("2000-02-29", DateFormat.format("yyyy-MM-dd", saved().getDataNascimento()).toString());

        // The city is chosen after confirming, in returnCidade mode; the screen reloads the profile.
        activity.findViewById(R.id.editarCidade).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button confirms before the chooser opens.
        TestSupport.settle(50);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(EscolherCidadeVotacaoActivity.class.getName(), chooser.getComponent().getClassName());
        assertTrue(chooser.getBooleanExtra("returnCidade", false));
        // The test saves the new city itself through UserApi and then reports RESULT_OK with an
        // empty intent. The screen must then fetch the profile again to show Campinas.
        TestSupport.retrofit().create(UserApi.class).updateLocation(new CidadeRef(3509502)).execute();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        await(activity, "Campinas");

        // A failed save keeps the shown value and leaves it out of the result.
        backend.stop();
        typeBio(activity, "Não salva");
        // The error message appears and the new bio does not.
        await(activity, app.getString(R.string.erro_salvar_perfil));
        assertEquals("Bio nova", ((TextView) activity.findViewById(R.id.bio)).getText().toString());

        activity.onBackPressed();
        // Back finishes with RESULT_OK even after a failed save.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned Usuario, under perfilUsuario, holds the saved bio and the new city, not the
        // text that failed.
        Usuario result = (Usuario) shadowOf(activity).getResultIntent().getSerializableExtra("perfilUsuario");
        assertEquals("Bio nova", result.getBio());
        assertEquals("Campinas", result.getNomeCidade());
    }
}

/*
 * Retrofit endpoints for notifications. They return a list paged by an until timestamp, return the
 * pending count, mark one notification as viewed, and read or write opt-out preferences.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.Notificacao;
import br.com.bravefen.govern.model.Opcao;
import br.com.bravefen.govern.model.Preferencia;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

public interface NotificationApi {
    @GET("notificacao/")
    Call<List<Notificacao>> getNotifications(@Query("until") Long until);

    @GET("notificacao/numeroPendentes")
    Call<Integer> getPendingNotificationCount();

    @GET("notificacao/optout")
    Call<List<Opcao>> getOptOutList();

    @POST("notificacao/{idNotificacao}/visualizar")
    Call<Void> markNotificationViewed(@Path("idNotificacao") int idNotification);

    /**
     * Same path as getOptOutList but sent as a POST. It carries a Preferencia body, while the GET
     * returns a list of Opcao.
     */
    @POST("notificacao/optout")
    Call<Void> setOptOut(@Body Preferencia preferences);
}

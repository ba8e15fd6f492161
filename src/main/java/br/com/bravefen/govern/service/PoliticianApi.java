/*
 * Retrofit endpoints for one politician. They fetch the profile, the mentions and reports paged by
 * until and limit, and the indicators, and they follow or unfollow, each of those two returning a
 * Politico. DefaultImpls holds static helpers that fill in the default arguments for the two paged
 * calls and then call the interface methods on the given api instance.
 */
package br.com.bravefen.govern.service;

import br.com.bravefen.govern.model.Indicator;
import br.com.bravefen.govern.politico.FeedItem;
import br.com.bravefen.govern.politico.Politico;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

public interface PoliticianApi {

    @GET("politico/{idPolitico}")
    Call<Politico> getPolitician(@Path("idPolitico") int idPolitico);

    @GET("politico/{idPolitico}/mencoes")
    Call<List<FeedItem>> getMentions(@Path("idPolitico") int idPolitico, @Query("until") Long until,
                                     @Query("limit") int limit);

    @GET("politico/{idPolitico}/indicadores")
    Call<List<Indicator>> getIndicators(@Path("idPolitico") int idPolitico);

    @GET("politico/{idPolitico}/denuncias")
    Call<List<FeedItem>> getReports(@Path("idPolitico") int idPolitico, @Query("until") Long until,
                                    @Query("limit") int limit);

    @POST("politico/{idPolitico}/seguir")
    Call<Politico> follow(@Path("idPolitico") int idPolitico);

    @POST("politico/{idPolitico}/deixarDeSeguir")
    Call<Politico> unfollow(@Path("idPolitico") int idPolitico);

    // Default arguments: until = null (bit 2 of mask), limit = 20 (bit 4 of mask)
    final class DefaultImpls {
        @GET("politico/{idPolitico}/mencoes")
        public static Call getMentions$default(PoliticianApi api, int idPolitico, Long until, int limit, int mask,
                                               Object handler) {
            // A non-null handler is rejected with UnsupportedOperationException before any request
            // is built.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMencoes");
            }
            // Example: mask 6 ignores both values passed in and calls getMentions(id, null, 20).
            // Mask 4 keeps until and replaces limit with 20, and mask 0 passes both through
            // unchanged.
            return api.getMentions(idPolitico, (mask & 2) != 0 ? null : until, (mask & 4) != 0 ? 20 : limit);
        }

        @GET("politico/{idPolitico}/denuncias")
        public static Call getReports$default(PoliticianApi api, int idPolitico, Long until, int limit, int mask,
                                              Object handler) {
            // As in getMentions$default, a non-null handler ends the call with an exception.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getDenuncias");
            }
            // Uses the same mask rules as getMentions$default. For example, mask 2 sends until as
            // null but keeps the given limit.
            return api.getReports(idPolitico, (mask & 2) != 0 ? null : until, (mask & 4) != 0 ? 20 : limit);
        }
    }
}

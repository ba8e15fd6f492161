/*
 * Formats relative times, pt-BR currency, and abbreviated plural counts for display text.
 */
package br.com.bravefen.govern.network;

import android.content.Context;
import android.text.format.DateUtils;

import br.com.bravefen.govern.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public final class Formats {

    private static final Locale locale = new Locale("pt", "BR");
    private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);

    public static final CharSequence formatRelativeTime(Context context, long timeMillis) {
        long now = System.currentTimeMillis();
        // Anything less than a minute old shows the R.string.agora text, including future times,
        // whose difference is negative. Older times get a span rounded to minutes.
        return now - timeMillis < DateUtils.MINUTE_IN_MILLIS ? context.getString(R.string.agora) : DateUtils.getRelativeTimeSpanString(timeMillis, now, DateUtils.MINUTE_IN_MILLIS);
    }

    public static final String formatCurrency(double valor) {
        return currencyFormat.format(valor);
    }

    public static final String formatQuantity(Context context, int plural, int qtde) {
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        decimalFormat.setRoundingMode(RoundingMode.FLOOR);

        // Counts of a million or more are shown with M, and counts of a thousand or more with k,
        // each with one decimal rounded down. For example, 1550 gives 1.5k and 999999 gives
        // 999.9k.
        String qtdeFormatada = qtde >= 1000000 ? decimalFormat.format(qtde / 1000000.0) + "M" :
                qtde >= 1000 ? decimalFormat.format(qtde / 1000.0) + "k"
                : String.valueOf(qtde);

        // The plural form is chosen from the raw count, while the abbreviated string fills the
        // resource's placeholder.
        return context.getResources().getQuantityString(plural, qtde, qtdeFormatada);
    }

}

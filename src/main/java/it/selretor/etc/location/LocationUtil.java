/*
 * Static text formatters for times, coordinates, altitude, accuracy, zoom and distances. The
 * number and time formats are fixed to Locale.US, so they use '.' as the decimal separator
 * whatever the device locale. formatLocation combines the coordinate and altitude formats into
 * "lat,lon[,alt]".
 */
package it.selretor.etc.location;

import android.location.Location;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocationUtil {
    


    private static final DateFormat sTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    private static final DecimalFormatSymbols sSymbols = new DecimalFormatSymbols(Locale.US);


    /**
     * Six decimal places. Example: 45.0701234 formats as "45.070123".
     */
    private static final DecimalFormat sCoordinateFormat = new DecimalFormat("0.000000", sSymbols);

    private static final DecimalFormat sAltitudeFormat = new DecimalFormat("0", sSymbols);

    private static final DecimalFormat sAccuracyFormat = new DecimalFormat("0.0", sSymbols);

    private static final DecimalFormat sZoomFormat = new DecimalFormat("0.0", sSymbols);


    public static String formatTime(long time) {
        return sTimeFormat.format(time);
    }

    public static String formatCoordinate(double coordinate) {
        return sCoordinateFormat.format(coordinate);
    }

    public static String formatAltitude(double altitude) {
        return sAltitudeFormat.format(altitude);
    }

    public static String formatAccuracy(float accuracy) {
        return sAccuracyFormat.format(accuracy);
    }

    public static String formatZoom(float zoom) {
        return sZoomFormat.format(zoom);
    }

    public static String formatLocation(Location loc) {
        // Latitude comes first. Altitude is added only when the Location reports one, so the
        // result has two or three comma-separated fields.
        String s = formatCoordinate(loc.getLatitude()) + "," + formatCoordinate(loc.getLongitude());

        if (loc.hasAltitude())
            s += "," + formatAltitude(loc.getAltitude());

        return s;
    }

    public static String formatDistance(float meters) {
        // Rounds half up to whole metres before choosing the unit. Examples: 999.6 becomes 1000
        // and "1 Km"; 999.4 becomes "999 m"; 1500 becomes "1.5 Km". String.format here uses the
        // default locale, unlike the US formats above.
        int roundedMeters = (int) (meters + 0.5f);
        if (roundedMeters < 1000) {
            return roundedMeters + " m";
        } else if ((roundedMeters % 1000) == 0) {
            return (roundedMeters / 1000) + " Km";
        } else {
            return String.format("%.1f", roundedMeters / 1000f) + " Km";
        }
    }
}

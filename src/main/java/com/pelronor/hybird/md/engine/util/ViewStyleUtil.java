package com.pelronor.hybird.md.engine.util;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.InputStream;

/**
 * CSS colours for native views, and view backgrounds given as a colour or an image path.
 */
public class ViewStyleUtil {

    /**
     * "#rgb", "#rrggbb", "#rrggbbaa", "rgb(r,g,b)", "rgba(r,g,b,a)" (a from 0 to 1), "transparent"
     * and the colour names Color.parseColor knows; null when the text is none of these.
     */
    private static Integer parseColor(String text) {
        // This runs before the try, so the text must not be null; parseColorSafe checks for null
        // first.
        String c = text.trim().toLowerCase();
        try {
            if (c.equals("transparent")) {
                return Color.TRANSPARENT;
            }
            // "#rgb" doubles each digit: "#abc" becomes "#aabbcc".
            if (c.startsWith("#") && c.length() == 4) {
                return Color.parseColor("#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3));
            }
            // CSS puts alpha last but Color.parseColor wants it first: "#11223380" is passed as
            // "#80112233".
            if (c.startsWith("#") && c.length() == 9) {
                return Color.parseColor("#" + c.substring(7) + c.substring(1, 7));
            }
            if (c.startsWith("rgb") && c.endsWith(")")) {
                String[] parts = c.substring(c.indexOf('(') + 1, c.length() - 1).split(",");
                // Alpha 0.5 gives round(127.5) = 128. Without a fourth part the colour is opaque.
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            }
            return Color.parseColor(c);
        } catch (RuntimeException e) {
            // Any parse failure, such as a bad number or fewer than three parts, means the text is
            // not a colour.
            return null;
        }
    }

    /**
     * The colour, or black when the text is not a colour.
     */
    public static int parseColorSafe(String colorText) {
        Integer color = colorText == null ? null : parseColor(colorText);
        return color == null ? Color.BLACK : color;
    }

    /**
     * A colour text sets the background colour; other text is an image path (fs://, wgt://,
     * file:// or a file path) whose bitmap becomes the background; no text leaves it as it is.
     */
    public static void applyBackground(View view, String background) {
        if (MDTextUtil.isEmpty(background)) {
            return;
        }
        Integer color = parseColor(background);
        if (color != null) {
            view.setBackgroundColor(color);
            return;
        }
        // Text that is not a colour is read as a path. When no stream is found, the background
        // stays as it is.
        InputStream in = MDModlueUtil.getPathStream(background, view.getContext());
        if (in == null) {
            return;
        }
        try {
            view.setBackground(new BitmapDrawable(view.getResources(), BitmapFactory.decodeStream(in)));
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

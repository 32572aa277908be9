/*
 * Turns a currency amount into display text. The amount is clamped at zero and rendered compact
 * (1.5k, 2m) or in full with thousands separators, then placed into a format taken from the
 * override or from the definition.
 */
package net.lorvifen.gameeditor.currency;

import java.util.Locale;

public final class CurrencyDisplayFormatter {
    public static final String MODE_INHERIT = "inherit";
    public static final String MODE_COMPACT = "compact";
    public static final String MODE_FULL = "full";

    private CurrencyDisplayFormatter() {
    }

    public static String format(CurrencyDefinition definition, long amount) {
        return format(definition, amount, MODE_INHERIT, "");
    }

    public static String format(CurrencyDefinition definition, long amount, String amountMode, String displayFormatOverride) {
        long safeAmount = Math.max(0L, amount);
        String mode = normalizeMode(amountMode);
        if (MODE_INHERIT.equals(mode)) {
            mode = MODE_COMPACT;
        }
        String value = MODE_FULL.equals(mode) ? fullAmount(safeAmount) : compactAmount(safeAmount);
        String format = displayFormatOverride == null ? "" : displayFormatOverride.trim();
        if (format.isBlank() && definition != null) {
            format = definition.displayFormat();
        }
        if (format == null || format.isBlank()) {
            return value;
        }
        // A %s template gets the rendered value at every occurrence. Any other non-blank format
        // goes to String.format with the raw amount, so "%d gold" gives "1500 gold" even in
        // compact mode; a format that throws falls back to the plain value.
        if (format.contains("%s")) {
            return format.replace("%s", value);
        }
        try {
            return String.format(Locale.ROOT, format, safeAmount);
        } catch (RuntimeException ignored) {
            return value;
        }
    }

    public static String normalizeMode(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case MODE_COMPACT -> MODE_COMPACT;
            case MODE_FULL -> MODE_FULL;
            default -> MODE_INHERIT;
        };
    }

    private static String compactAmount(long amount) {
        if (amount >= 1_000_000L) {
            return compactDecimal(amount, 1_000_000L, "m");
        }
        if (amount >= 1_000L) {
            return compactDecimal(amount, 1_000L, "k");
        }
        return String.valueOf(amount);
    }

    private static String compactDecimal(long amount, long unit, String suffix) {
        long whole = amount / unit;
        // Keeps one decimal digit by truncation, not rounding: 1_550 gives whole 1 and decimal
        // 550*10/1000 = 5, so 1.5k. 1_050 gives decimal 0 and prints 1k, and 999_999 prints
        // 999.9k.
        long decimal = (amount % unit) * 10L / unit;
        return decimal <= 0L ? whole + suffix : whole + "." + decimal + suffix;
    }

    private static String fullAmount(long amount) {
        // Locale.ROOT groups digits with commas, so 1234567 prints 1,234,567.
        return String.format(Locale.ROOT, "%,d", Math.max(0L, amount));
    }
}

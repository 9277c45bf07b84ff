package app.talsabex.miyukieconomy.common.util.number;

import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyName;
import app.talsabex.miyukieconomy.common.language.Language;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import app.talsabex.miyukilibs.libs.google.common.collect.Lists;
import lombok.SneakyThrows;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NumberHelper {

    /**
     * Splits input into runs of non-digits and numbers: "1.5 k" gives "1.5" and "k", and "2e5"
     * gives "2", "e" and "5". A leading "-" becomes its own token, so negative input is not
     * parsed.
     */
    private static final String NUMBER_PATTERN = "\\D+|\\d*\\.?\\d+";
    private static String format;
    private static char groupSeparator;
    private static char decimalSeparator;
    private static boolean multipleEnabled;
    private static int multipleStart;
    /**
     * These are set only by setupFormatConfig, which must run before format or parse.
     */
    private static List<String> multiples;

    @SneakyThrows
    public static void setupFormatConfig(@NotNull Configuration globalSettings) {
        CommentedConfigurationNode formatNode = globalSettings.getRoot().node("format");
        format = formatNode.node("format").getString("{money}{multiple} {currency}");
        // Only the first character of each separator is used; an empty value throws.
        groupSeparator = formatNode.node("separator", "group").getString(".").charAt(0);
        decimalSeparator = formatNode.node("separator", "decimal").getString(",").charAt(0);
        CommentedConfigurationNode multiplesNode = formatNode.node("multiples");
        multipleEnabled = multiplesNode.node("enabled").getBoolean(false);
        multipleStart = multiplesNode.node("start").getInt(1);
        // Entry i is the suffix for 1000^(i+1): the first is for thousands, the second for
        // millions.
        multiples = multiplesNode.node("multiples").getList(String.class, new ArrayList<>());
    }

    /**
     * Format an amount using the configured format and the currency
     * names of the selected language.
     *
     * @param currency the currency to obtain the name
     * @param amount   the amount to parse and format
     * @return the formatted amount
     */
    public static String format(@NotNull Currency currency, @NotNull BigDecimal amount) {
        return format(null, currency, amount, false, false);
    }

    /**
     * Format an amount using the configured format and the currency
     * names of the selected language.
     *
     * @param currency    the currency to obtain the name
     * @param amount      the amount to parse and format
     * @param forceFormat whether to always abbreviate with a multiple
     * @return the formatted amount
     */
    public static String format(@NotNull Currency currency, @NotNull BigDecimal amount, boolean forceFormat) {
        return format(null, currency, amount, forceFormat, false);
    }

    /**
     * Format an amount using the configured format and the currency
     * names of the selected language.
     *
     * @param currency the currency to obtain the name
     * @param amount   the amount to parse and format
     * @return the formatted amount
     */
    public static String format(@Nullable Sender sender, @NotNull Currency currency, @NotNull BigDecimal amount) {
        return format(sender, currency, amount, false, false);
    }

    /**
     * Format an amount using the configured format and the currency
     * names of the selected language.
     *
     * @param currency    the currency to obtain the name
     * @param amount      the amount to parse and format
     * @param forceFormat whether to always abbreviate with a multiple
     * @return the formatted amount
     */
    public static String format(@Nullable Sender sender, @NotNull Currency currency, @NotNull BigDecimal amount, boolean forceFormat) {
        return format(sender, currency, amount, forceFormat, false);
    }

    /**
     * Format an amount using the configured format and the currency
     * names of the selected language.
     *
     * @param currency    the currency to obtain the name
     * @param amount      the amount to parse and format
     * @param forceFormat whether to always abbreviate with a multiple
     * @param disableName whether to remove the currency name from the result
     * @return the formatted amount
     */
    public static String format(@Nullable Sender sender, @NotNull Currency currency, @NotNull BigDecimal amount, boolean forceFormat, boolean disableName) {
        // A sender's own locale wins; with no sender, the configured language is used.
        final String language = sender == null ? Language.getConfiguredLanguage() : sender.getLocale();

        final CurrencyName currencyNames = currency.getCurrencyName(language);
        // HALF_DOWN: 1.005 becomes 1.00 and 1.006 becomes 1.01. With decimals disabled, 2.5
        // becomes 2.
        BigDecimal roundedAmount = amount.setScale(currency.isDecimalEnabled() ? 2 : 0, RoundingMode.HALF_DOWN);

        String currencyName = "";
        // Zero takes the major plural name.
        if (roundedAmount.compareTo(BigDecimal.ZERO) == 0) {
            currencyName = currencyNames.getMajorPlural();
        } else if (currency.isDecimalEnabled() && roundedAmount.compareTo(BigDecimal.ONE) < 0) { // when <1.00
            // The amount is shown in minor units: 0.25 becomes 25.00, which is later printed as
            // "25".
            roundedAmount = roundedAmount.multiply(BigDecimal.valueOf(100));
            if (roundedAmount.compareTo(BigDecimal.ONE) == 0) {
                currencyName = currencyNames.getMinorSingular();
            } else {
                currencyName = currencyNames.getMinorPlural();
            }
        } else if (roundedAmount.compareTo(BigDecimal.ONE) <= 0) {
            // Exactly 1 takes the major singular name.
            currencyName = currencyNames.getMajorSingular();
        } else {
            currencyName = currencyNames.getMajorPlural();
        }
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator(decimalSeparator);
        decimalFormatSymbols.setGroupingSeparator(groupSeparator);

        // There are always two fraction digits, so the split below always yields a decimal part.
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00", decimalFormatSymbols);

        // The separators are quoted because one such as '.' is a regex metacharacter.
        String decimalPatternQuote = Pattern.quote(String.valueOf(decimalSeparator));
        String groupPatternQuote = Pattern.quote(String.valueOf(groupSeparator));

        String formatted = decimalFormat.format(roundedAmount);
        // -1 means the whole part has no grouping, i.e. it is below 1,000, so no multiple can
        // apply.
        int commaIndex = formatted.indexOf(decimalFormatSymbols.getGroupingSeparator());

        String[] formattedParts = formatted.split(decimalPatternQuote);
        final String whole = formattedParts[0];
        final String decimal = formattedParts[1];
        // This counts the separators in the whole part: "1.234.567" gives 2, which selects the
        // second multiple.
        final int comma = whole.split(groupPatternQuote).length - 1;

        // A zero fraction is dropped: "12,00" prints as "12".
        String moneyWithoutMultiple = currency.isDecimalEnabled() && !decimal.equals("00") ? whole + decimalSeparator + decimal : whole;

        if (commaIndex == -1) {
            return format.replace("{money}", moneyWithoutMultiple)
                    .replace("{multiple}", "")
                    .replace("{currency}", currencyName != null && !disableName ? currencyName : "")
                    .trim();
        }

        String money = "";
        String multiple = "";
        // Forcing skips the enabled and start checks, but a configured entry for this magnitude is
        // still required.
        if (comma > 0 && comma - 1 < multiples.size()
                && (forceFormat || (multipleEnabled && comma >= multipleStart && multiples.size() >= comma))) {
            multiple = multiples.get(comma - 1);

            // Keeps the leading group plus two digits, truncating. With '.' grouping and ','
            // decimal, "1.234.567" becomes "1,23" and "2.000.000" becomes "2".
            money = whole.substring(0, commaIndex + 3);
            money = money.replace(groupSeparator, decimalSeparator)
                    .replace(decimalSeparator + "00", "");
        } else {
            money = moneyWithoutMultiple;
        }
        return format.replace("{money}", money)
                .replace("{multiple}", multiple)
                .replace("{currency}", currencyName != null && !disableName ? currencyName : "")
                .trim();
    }

    /**
     * Parse an amount, optionally followed by a configured multiple
     * or an exponent.
     *
     * @param value          the amount to parse
     * @param decimalEnabled whether decimal places should be considered
     * @return the final instance
     */
    @Nullable
    public static BigDecimal parse(@NotNull String value, boolean decimalEnabled) {
        ArrayList<String> tokens = Lists.newArrayList();
        Pattern pattern = Pattern.compile(NUMBER_PATTERN);
        Matcher matcher = pattern.matcher(value);
        while (matcher.find()) {
            tokens.add(matcher.group(0).trim());
        }
        // No tokens, or a first token that is not a number (e.g. "k5"), yields null.
        if (tokens.isEmpty() || !isBigDecimal(tokens.get(0))) {
            return null;
        }

        final BigDecimal amount = new BigDecimal(tokens.get(0));
        if (tokens.size() == 1) {
            return amount;
        } else if (tokens.size() == 2) { // Multiple
            // Check whether it matches the format
            String multiple = multiples.stream()
                    .filter(it -> it.equalsIgnoreCase(tokens.get(1)))
                    .findFirst()
                    .orElse(null);
            if (multiple == null) {
                return null;
            }

            final int formatIndex = multiples.indexOf(multiple);
            if (formatIndex == -1) {
                return null;
            }

            // Index i scales by 1000^(i+1): "1.5" with the second suffix gives 1,500,000.
            final BigDecimal multiplier = BigDecimal.valueOf(1000)
                    .pow(formatIndex + 1);

            // DOWN truncates: 1.2345 with the first suffix is 1234.5, which is kept as 1234 when
            // decimals are disabled.
            return amount.multiply(multiplier).setScale(decimalEnabled ? 2 : 0, RoundingMode.DOWN);
        } else if (tokens.size() == 3) { // Format e2
            // The exponent must be a plain int. "2e-5" tokenizes as "2", "e-" and "5" and is
            // rejected.
            if (!tokens.get(1).equalsIgnoreCase("e") || !isInteger(tokens.get(2))) {
                return null;
            }
            final int exponent = Integer.parseInt(tokens.get(2));
            // Reject exponents of 99 or more
            if (exponent >= 99) {
                return null;
            }

            // The tokens are joined back together, so "2e5" parses as 200000.
            return new BigDecimal(String.join("", tokens)).setScale(decimalEnabled ? 2 : 0, RoundingMode.DOWN);
        }

        return null;
    }

    /**
     * Check whether the value is an integer.
     *
     * @param value the value to consider
     * @return whether its an integer
     */
    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);

            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Check whether the amount is a big decimal.
     *
     * @param amount the amount to consider.
     * @return whether its a big decimal
     */
    public static boolean isBigDecimal(String amount) {
        try {
            new BigDecimal(amount);

            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Obtain the configured multiples.
     *
     * @return the multiples
     */
    public static List<String> getMultiples() {
        return multiples;
    }

    private NumberHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}

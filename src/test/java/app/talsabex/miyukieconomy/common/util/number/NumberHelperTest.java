/*
 * Loads the default global settings into NumberHelper once, then checks which strings parse to
 * amounts and which give null.
 */
package app.talsabex.miyukieconomy.common.util.number;

import app.talsabex.miyukieconomy.common.configuration.Configuration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class NumberHelperTest {

    @BeforeAll
    static void setup(@TempDir Path folder) {
        // setupFormatConfig sets static state, so it runs once for the whole class.
        NumberHelper.setupFormatConfig(new Configuration(folder.resolve("global-settings.yml").toString(), "en-us/global-settings.yml"));
    }

    @Test
    void parsesConfiguredMultiplesAndExponents() {
        assertEquals(new BigDecimal("12.5"), NumberHelper.parse("12.5", true));
        // With decimals on, a multiple's result carries two decimal places: 1.5k gives 1500.00,
        // not 1500.
        assertEquals(new BigDecimal("1500.00"), NumberHelper.parse("1.5k", true));
        assertEquals(new BigDecimal("2500000.00"), NumberHelper.parse("2.5m", true));
        // Decimals disabled truncates what the multiple leaves behind.
        assertEquals(new BigDecimal("1234"), NumberHelper.parse("1.2345k", false));
        assertEquals(new BigDecimal("200000.00"), NumberHelper.parse("2e5", true));
    }

    @Test
    void rejectsWhatIsNoAmount() {
        assertNull(NumberHelper.parse("abc", true));
        assertNull(NumberHelper.parse("k5", true));
        assertNull(NumberHelper.parse("1.5x", true));
        assertNull(NumberHelper.parse("-5", true));
        // Exponents that are too large or negative both give null, as does a second exponent.
        assertNull(NumberHelper.parse("2e99", true));
        assertNull(NumberHelper.parse("2e-5", true));
        assertNull(NumberHelper.parse("1e2e3", true));
    }
}

/*
 * Renders the configuration dialog from a freshly initialized configuration with NOOP as the only
 * DA server choice. It then checks that every form attribute in the markup names an id found in
 * that markup, and that exactly five such references exist.
 */
package de.fenreren.opcdaproxy.http.pages;

import de.fenreren.opcdaproxy.config.ConfigurationManager;
import de.fenreren.opcdaproxy.config.DAUAConfig;
import de.fenreren.opcdaproxy.da.DaServerDiscovery;
import de.fenreren.opcdaproxy.http.I18N;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ConfigurationDialogTest {
    @TempDir
    Path folder;

    @Test
    void everySaveButtonOfTheDialogSubmitsAFormOfIt() throws Exception {
        ConfigurationManager configurationManager = new ConfigurationManager(folder, new DaServerDiscovery());
        configurationManager.init();
        DAUAConfig config = new DAUAConfig(configurationManager.getDaConfig(), configurationManager.getUaConfig(),
                configurationManager.getHttpConfig(), configurationManager.getLicense());
        String dialog = new ConfigurationDialog(I18N.getDefaultInstance(), config, List.of("NOOP")).Dialog().render();
        Matcher form = Pattern.compile(" form=\"([^\"]+)\"").matcher(dialog);
        int buttons = 0;
        while (form.find()) {
            // The id is searched in the whole rendered markup, so a reference to a form outside
            // this dialog would fail.
            assertTrue(dialog.contains(" id=\"" + form.group(1) + "\""), form.group(1));
            buttons++;
        }
        // A fixed count, so that an added or dropped form reference fails the test.
        assertEquals(5, buttons);
    }
}

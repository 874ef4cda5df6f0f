/*
 * Checks how each SDK row of the dialog follows the device registry and the runtime
 * configurations: install state, adding checked SDKs as configurations, editing a registered
 * device, details and the supported-devices link, and closing. Before each case the view is shown
 * with no configuration, and four emulators are written to devices.xml for three SDK names, with
 * F700 carrying two symbols; the Messenger SDK gets no device. The shared component is the one
 * whose Manage button opens the dialog and whose configurations and table the Add case reads after
 * the dialog has closed.
 */
package org.eclipse.mtj.internal.ui.installable.dialogs;

import static org.eclipse.mtj.internal.ui.installable.dialogs.SdkDialogDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.mtj.core.MTJCore;
import org.eclipse.mtj.core.project.runtime.MTJRuntime;
import org.eclipse.mtj.internal.core.project.runtime.MTJRuntimeListUtils;
import org.eclipse.mtj.internal.ui.configurations.ConfigManageComponent;
import org.eclipse.mtj.internal.ui.installable.SdkDiscoveryItem;
import org.eclipse.mtj.ui.editors.device.DeviceEditorDialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

public class SdkRowTest {

    private static final String CLASSIC = "Acme Classic SDK 1.0";

    private static final String FULL_TOUCH = "Acme Full Touch SDK 1.0";

    /** Registered under another case: shown installed, but Add and Edit find no device for it. */
    private static final String TOUCH_AND_TYPE = "Acme Touch and Type SDK 1.0";

    private static final String MESSENGER = "Acme Messenger SDK 1.0";

    private ConfigManageComponent component;

    @Before
    public void registerInstalledSdks() throws Exception {
        component = showView();
        // The whole file is replaced before each case, so devices and renames from earlier cases
        // do not carry over.
        registerDevices("<device name='Acme C100 emulator' sdk='" + CLASSIC + "'/>"
                + "<device name='Acme F700 emulator' sdk='" + FULL_TOUCH + "'>"
                + "<symbol name='SCREEN_WIDTH' value='360'/><symbol name='TOUCH' value='true'/></device>"
                + "<device name='Acme F800 emulator' sdk='" + FULL_TOUCH + "'/>"
                + "<device name='Acme T500 emulator' sdk=' acme touch and type sdk 1.0 '/>");
    }

    @Test
    public void installStateFromTheDeviceRegistry() throws Exception {
        // A configuration using CLASSIC's first registered device, added before the dialog opens,
        // marks that SDK as in use.
        MTJRuntime configured = MTJRuntimeListUtils.createMTJRuntime(CLASSIC);
        configured.setDevice(MTJCore.getDeviceRegistry().getDevices(CLASSIC).get(0));
        component.getConfigurations().add(configured);
        withDialog(component, dialog -> {
            // All three registered SDKs show the same installed state: a visible check box, a
            // disabled Installed button, Edit shown and Details hidden.
            for (String sdk : new String[] { CLASSIC, FULL_TOUCH, TOUCH_AND_TYPE }) {
                SdkDiscoveryItem<?> row = row(dialog, sdk);
                assertTrue(sdk, button(row, "selectedCheckBox").getVisible());
                assertEquals("Installed", button(row, "btnInstall").getText());
                assertFalse(button(row, "btnInstall").getEnabled());
                assertTrue(button(row, "btnEdit").getVisible());
                assertFalse(button(row, "btnDetails").getVisible());
            }
            // Only an SDK used by a configuration gets a disabled box; FULL_TOUCH has devices but
            // no configuration.
            assertFalse("used by a runtime configuration", button(row(dialog, CLASSIC), "selectedCheckBox").getEnabled());
            assertTrue(button(row(dialog, FULL_TOUCH), "selectedCheckBox").getEnabled());

            // No device is registered under MESSENGER, so its row offers Install and Details
            // instead.
            SdkDiscoveryItem<?> messenger = row(dialog, MESSENGER);
            assertFalse(button(messenger, "selectedCheckBox").getVisible());
            assertEquals("Install", button(messenger, "btnInstall").getText());
            assertTrue(button(messenger, "btnInstall").getEnabled());
            assertTrue(button(messenger, "btnDetails").getVisible());
            assertFalse(button(messenger, "btnEdit").getVisible());
        });
    }

    @Test
    public void addCheckedSdksAsRuntimeConfigurations() throws Exception {
        withDialog(component, dialog -> {
            // Add stays disabled until a row is checked.
            assertFalse(dialog.getAddButton().getEnabled());
            checkRow(dialog, FULL_TOUCH);
            assertTrue(dialog.getAddButton().getEnabled());
            checkRow(dialog, TOUCH_AND_TYPE);
            click(dialog.getAddButton());
            // Add closes the dialog: JFace sets the shell to null on close, and a disposed shell
            // is accepted too.
            assertTrue(dialog.getShell() == null || dialog.getShell().isDisposed());
        });
        // Two rows were checked but only one configuration results; the TOUCH_AND_TYPE row adds
        // nothing.
        assertEquals(1, component.getConfigurations().size());
        MTJRuntime added = component.getConfigurations().get(0);
        assertEquals(FULL_TOUCH, added.getName());
        // The first device registered for the SDK is taken, F700 rather than F800, with the
        // symbols from its symbol elements.
        assertEquals("Acme F700 emulator", added.getDevice().getName());
        // Map.equals ignores order, so the LinkedHashMap only keeps the expected entries readable.
        Map<String, String> symbols = new LinkedHashMap<String, String>();
        symbols.put("SCREEN_WIDTH", "360");
        symbols.put("TOUCH", "true");
        assertEquals(symbols, added.getSymbolSet());
        assertEquals(1, component.getTable().getItemCount());
        // The table gets the new row at once, with the device name in column 1.
        assertEquals("Acme F700 emulator", component.getTable().getItem(0).getText(1));
    }

    @Test
    public void editTheDeviceOfAnInstalledSdk() throws Exception {
        withDialog(component, dialog -> {
            // The editor watch is armed before Edit is clicked, as withDialog does for the dialog;
            // the editor is ready as soon as it is visible, and the action renames the first Text
            // and presses OK.
            Throwable[] failure = whenOpen(DeviceEditorDialog.class, editor -> true, editor -> {
                assertTrue(texts(editor.getShell()).contains(FULL_TOUCH));
                ((Text) findAll(editor.getShell(), Text.class).get(0)).setText("Acme F700 large screen");
                click(buttonLabelled(editor.getShell(), IDialogConstants.OK_LABEL));
            });
            click(button(row(dialog, FULL_TOUCH), "btnEdit"));
            // Read right after the click, so it holds the result when the editor has opened and
            // closed within the click's handling.
            rethrow(failure);

            // The same watch for TOUCH_AND_TYPE, whose editor shows a message and no field to
            // edit.
            failure = whenOpen(DeviceEditorDialog.class, editor -> true, editor -> {
                assertTrue(texts(editor.getShell()).contains("No device to edit."));
                assertTrue(findAll(editor.getShell(), Text.class).isEmpty());
            });
            click(button(row(dialog, TOUCH_AND_TYPE), "btnEdit"));
            rethrow(failure);
        });
        File devices = Platform.getStateLocation(Platform.getBundle("org.eclipse.mtj.ui")).append("devices.xml")
                .toFile();
        // The rename is in devices.xml with double-quoted attributes, so the file was rewritten
        // rather than still being the text written by registerDevices.
        assertTrue(Files.readString(devices.toPath()).contains("name=\"Acme F700 large screen\""));
        // Reloading shows that the renamed device is read back from the file under FULL_TOUCH.
        MTJCore.getDeviceRegistry().load();
        assertEquals("Acme F700 large screen", MTJCore.getDeviceRegistry().getDevices(FULL_TOUCH).get(0).getName());
    }

    @Test
    public void detailsAndSupportedDevicesLink() throws Exception {
        File opened = new File("/tmp/stub-browser.log");
        // Deleted first so that the waits below see only what this case writes; File.delete just
        // returns false when there is no file.
        opened.delete();
        // Makes an external program the current web browser: the workbench runs browser/record-url
        // under stubs.dir with the URL as its argument, and the case expects it to leave the URL
        // in the log file.
        InstanceScope.INSTANCE.getNode("org.eclipse.ui.browser").put("browsers",
                "<web-browsers current='0'><external name='Stub browser' location='"
                        + System.getProperty("stubs.dir") + "/browser/record-url' parameters='%URL%'/></web-browsers>");
        withDialog(component, dialog -> {
            click(button(row(dialog, MESSENGER), "btnDetails"));
            String summary = "The Acme Messenger SDK holds the emulators of the Q300 and Q350 QWERTY phones.";
            boolean shown = false;
            // The overview may open in any shell, so every shell is searched, and only a visible
            // one counts.
            for (Shell shell : Display.getCurrent().getShells()) {
                for (Control text : findAll(shell, StyledText.class)) {
                    shown |= shell.isVisible() && summary.equals(((StyledText) text).getText());
                }
            }
            assertTrue("the overview is shown", shown);

            // The first Link in the row whose text starts with Supports.
            Link link = (Link) findAll(row(dialog, MESSENGER), Link.class).stream()
                    .filter(l -> ((Link) l).getText().startsWith("Supports")).findFirst().get();
            assertEquals("Supports <A>2 device</A> models", link.getText());
            click(link);
            // The file may appear before the URL is written, so its content is awaited separately;
            // only the path is checked, because the host and port are those chosen in showView.
            waitUntil(opened::exists);
            waitUntil(() -> read(opened).contains("/sdkrepository/sdks/messenger/devices.html"));
        });
    }

    @Test
    public void closeCancelsThePendingUpdate() throws Exception {
        withDialog(component, dialog -> {
            // Captured while the dialog is open; after Close, the job must be NONE, neither
            // waiting, sleeping nor running.
            Job update = get(dialog, "updateCatalogJob");
            click(buttonLabelled(dialog.getShell(), IDialogConstants.CLOSE_LABEL));
            // JFace sets the shell to null once the window has closed.
            assertNull(dialog.getShell());
            assertEquals(Job.NONE, update.getState());
        });
    }

    private static void checkRow(SdkDialog dialog, String sdk) {
        Button box = button(row(dialog, sdk), "selectedCheckBox");
        // Set before the event, because the synthetic Selection does not toggle the box.
        box.setSelection(true);
        click(box);
    }

    private static Button button(SdkDiscoveryItem<?> row, String field) {
        return get(row, field);
    }

    private static Button buttonLabelled(Shell shell, String text) {
        // The first button whose text equals the label exactly; get() on the stream throws when
        // none matches.
        return (Button) findAll(shell, Button.class).stream().filter(b -> text.equals(((Button) b).getText()))
                .findFirst().get();
    }

    private static List<String> texts(Shell shell) {
        List<String> texts = new ArrayList<String>();
        // Only Label controls count, so text in Text or StyledText fields is left out.
        for (Control label : findAll(shell, Label.class)) {
            texts.add(((Label) label).getText());
        }
        return texts;
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            // IOException is wrapped so that read can be called from waitUntil's lambda, since a
            // BooleanSupplier cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}

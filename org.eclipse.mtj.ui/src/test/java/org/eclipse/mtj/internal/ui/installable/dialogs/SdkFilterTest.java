/*
 * Checks the dialog's search box, touch and keypad check boxes, resolution and device model
 * combos, Reset button and category counts against the catalog the dialog shows when its
 * repository does not answer, plus one search check with the local repository process running.
 * Each case opens a fresh dialog through withDialog, acts through the driver's synthetic events,
 * and reads results from private fields. Tiles are the Text controls of phoneModelsComposite and
 * SDK rows come from the viewer. Row names are compared sorted, tile names in widget order.
 */
package org.eclipse.mtj.internal.ui.installable.dialogs;

import static org.eclipse.mtj.internal.ui.installable.dialogs.SdkDialogDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.mtj.internal.ui.installable.SdkCategoryItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class SdkFilterTest {

    private static final String TOUCH_AND_TYPE = "Acme Touch and Type SDK 1.0";

    private static final String FULL_TOUCH = "Acme Full Touch SDK 1.0";

    @Test
    public void findByAnySdkAttributeWithProposals() throws Exception {
        withDialog(showView(), dialog -> {
            find(dialog, "qwerty");
            // Any attribute can match, not only the name: neither expected name contains the
            // search text.
            assertEquals(Arrays.asList(FULL_TOUCH, "Acme Messenger SDK 1.0"), rowNames(dialog));
            find(dialog, "JSR 226");
            // A new search replaces the previous one rather than narrowing it: this SDK was not in
            // the qwerty result.
            assertEquals(Arrays.asList(TOUCH_AND_TYPE), rowNames(dialog));
            find(dialog, "no such SDK");
            // No match leaves the viewer with zero rows rather than failing.
            assertEquals(0, rows(dialog).size());
            List<String> proposals = get(viewer(dialog), "contentProposalsStrings");
            // containsAll, so proposals beyond these five do not fail the test.
            assertTrue(proposals.containsAll(Arrays.asList("QWERTY", "Acme F700", "JSR 75", "360x640", "sensors")));
        });
        // A second showView puts back the unreachable URL, and then the repository process
        // replaces it, so this dialog also gets the repository's SDKs.
        withDialogOnSdkRepository(showView(), dialog -> {
            // the repository's Acme Full Touch SDK 2.0 names no platform
            List<String> proposals = get(viewer(dialog), "contentProposalsStrings");
            // F1000 shows up only with the repository running, so this proposal comes from the
            // repository's catalog.
            assertTrue(proposals.contains("Acme F1000"));
            assertFalse(proposals.contains(null));
        });
    }

    @Test
    public void filterTilesAndSdksByInputTypeKeypadAndScreenSize() throws Exception {
        withDialog(showView(), dialog -> {
            // Nine tiles at the start, with every box checked.
            assertEquals("9 device models found", countLabel(dialog).getText());
            // Unchecking non-touch leaves the five touch models; tileNames keeps widget order, so
            // the expected list also fixes the tile order.
            check(dialog, "nonTouchCheckBoxButton", false);
            assertEquals(Arrays.asList("Acme T500", "Acme T550", "Acme F700", "Acme F800", "Acme F900"),
                    tileNames(dialog));
            assertEquals("5 device models found", countLabel(dialog).getText());
            // The rows follow the tiles: only the two touch SDKs stay.
            assertEquals(Arrays.asList(FULL_TOUCH, TOUCH_AND_TYPE), rowNames(dialog));
            // full touch tiles stay whatever their keypad while full touch is checked
            check(dialog, "ituCheckBoxButton", false);
            check(dialog, "qwertyCheckBoxButton", false);
            // With both keypads off, the touch-and-type tiles T500 and T550 go, and
            // TOUCH_AND_TYPE's row goes with them.
            assertEquals(Arrays.asList("Acme F700", "Acme F800", "Acme F900"), tileNames(dialog));
            assertEquals(Arrays.asList(FULL_TOUCH), rowNames(dialog));
        });
        withDialog(showView(), dialog -> {
            // select fires the Selection that a user's choice would; at 240x320 two models and one
            // SDK remain, and the count label says 2.
            select(get(dialog, "resolutionCombo"), "240x320");
            assertEquals(Arrays.asList("Acme T500", "Acme T550"), tileNames(dialog));
            assertEquals("2 device models found", countLabel(dialog).getText());
            assertEquals(Arrays.asList(TOUCH_AND_TYPE), rowNames(dialog));
        });
    }

    @Test
    public void selectDeviceFromTileOrCombo() throws Exception {
        withDialog(showView(), dialog -> {
            // The F800 tile is found by its text among the Text controls of the tile grid.
            Text f800 = findAll((Composite) get(dialog, "phoneModelsComposite"), Text.class).stream()
                    .filter(text -> ((Text) text).getText().equals("Acme F800")).map(Text.class::cast).findFirst()
                    .get();
            // The tile reacts to MouseUp, so that event is sent, and flush runs whatever it
            // queued.
            f800.notifyListeners(SWT.MouseUp, new Event());
            flush();
            // Picking a tile fills the model combo and narrows the rows to the SDK of that model.
            assertEquals("Acme F800", ((Combo) get(dialog, "deviceModelCombo")).getText());
            assertEquals(Arrays.asList(FULL_TOUCH), rowNames(dialog));

            // Choosing a model in the combo sets every filter to match it: only touch-and-type
            // checked, no QWERTY, resolution 240x320.
            select(get(dialog, "deviceModelCombo"), "Acme T550");
            assertFalse(((Button) get(dialog, "nonTouchCheckBoxButton")).getSelection());
            assertTrue(((Button) get(dialog, "touchTypeCheckBoxButton")).getSelection());
            assertFalse(((Button) get(dialog, "fullTouchCheckBoxButton")).getSelection());
            assertFalse(((Button) get(dialog, "qwertyCheckBoxButton")).getSelection());
            assertEquals("240x320", ((Combo) get(dialog, "resolutionCombo")).getText());
            ScrolledComposite scrolled = get(dialog, "scrolledComposite");
            // The scrolled area now holds a composite with only the chosen model instead of the
            // tile grid, and the count label is hidden.
            assertEquals(Arrays.asList("Acme T550"), textsIn((Composite) scrolled.getContent()));
            assertFalse(countLabel(dialog).getVisible());
            assertEquals(Arrays.asList(TOUCH_AND_TYPE), rowNames(dialog));
            Link similarDevices = (Link) findAll(scrolled.getContent(), Link.class).get(0);
            // The link counts the other models that match the filters just set: T500 is the one
            // besides T550.
            assertEquals("Acme has 1 other devices that match your filter criteria. <a>View them</a>",
                    similarDevices.getText());

            Event event = new Event();
            // For an anchor without an href, SWT puts the anchor's text in event.text, so the
            // synthetic event carries "View them" as a real click would.
            event.text = "View them";
            similarDevices.notifyListeners(SWT.Selection, event);
            flush();
            // Following the link swaps the tile grid back in, showing both matching models.
            assertEquals(get(dialog, "phoneModelsComposite"), scrolled.getContent());
            assertEquals(Arrays.asList("Acme T500", "Acme T550"), tileNames(dialog));
            assertTrue(countLabel(dialog).getVisible());
        });
    }

    @Test
    public void resetRestoresEveryFilterAndRow() throws Exception {
        withDialog(showView(), dialog -> {
            // Two filters are changed first so that Reset has something to undo.
            check(dialog, "qwertyCheckBoxButton", false);
            select(get(dialog, "deviceModelCombo"), "Acme C200");
            // Reset is found by its tooltip text, searching every control of the dialog's shell.
            Button reset = findAll(dialog.getShell(), Button.class).stream()
                    .filter(b -> "Reset all filters to default value".equals(((Button) b).getToolTipText()))
                    .map(Button.class::cast).findFirst().get();
            click(reset);
            for (String box : new String[] { "nonTouchCheckBoxButton", "touchTypeCheckBoxButton",
                    "fullTouchCheckBoxButton", "ituCheckBoxButton", "qwertyCheckBoxButton" }) {
                assertTrue(box, ((Button) get(dialog, box)).getSelection());
            }
            // Index 0 of the resolution combo is its default entry.
            assertEquals(0, ((Combo) get(dialog, "resolutionCombo")).getSelectionIndex());
            assertEquals("", ((Combo) get(dialog, "deviceModelCombo")).getText());
            // Nine tiles and four rows: the unfiltered counts seen in the other cases.
            assertEquals(9, tileNames(dialog).size());
            assertEquals(4, rows(dialog).size());
        });
    }

    @Test
    public void categoryRowsCountTheirSdksLeftAfterTheFilters() throws Exception {
        withDialog(showView(), dialog -> {
            // One label per category row: two categories of two SDKs each, the same four rows that
            // Reset shows.
            assertEquals(Arrays.asList("2 SDKs found", "2 SDKs found"), categoryCounts(dialog));
            select(get(dialog, "resolutionCombo"), "240x320");
            // At 240x320 only one category remains, and its label uses the singular for a count of
            // 1.
            assertEquals(Arrays.asList("1 SDK found"), categoryCounts(dialog));
        });
    }

    private static void find(SdkDialog dialog, String text) {
        viewer(dialog).getSearchText().setText(text);
        // the viewer finds after a delay
        Job refresh = get(viewer(dialog), "refreshJob");
        // setText fires Modify before it returns, so the job is already scheduled; while its delay
        // runs it is SLEEPING, not NONE, so the wait covers both the delay and the run.
        waitUntil(() -> refresh.getState() == Job.NONE);
    }

    private static Label countLabel(SdkDialog dialog) {
        return get(dialog, "phoneModelsCountLabel");
    }

    private static List<String> tileNames(SdkDialog dialog) {
        return textsIn(get(dialog, "phoneModelsComposite"));
    }

    private static List<String> textsIn(Composite composite) {
        List<String> names = new ArrayList<String>();
        // No sorting: names come in widget-tree order.
        for (Control text : findAll(composite, Text.class)) {
            names.add(((Text) text).getText());
        }
        return names;
    }

    private static List<String> categoryCounts(SdkDialog dialog) {
        List<String> counts = new ArrayList<String>();
        // Categories are found in tree order, so the counts list them from top to bottom.
        for (Object category : findAll(viewer(dialog).getViewer().getControl(), SdkCategoryItem.class)) {
            counts.add(((Label) get(category, "nrSDKsLabel")).getText());
        }
        return counts;
    }
}

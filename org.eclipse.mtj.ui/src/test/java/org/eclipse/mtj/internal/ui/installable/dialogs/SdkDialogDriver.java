/*
 * Drives the Device SDK Manager dialog from a test running on the UI thread. A test gets a
 * component from showView, may write devices with registerDevices, and passes a script to
 * withDialog. withDialog first arms a 100 ms polling timer (whenOpen) and only then clicks Manage,
 * so the script runs from the event loop while the dialog is up, and the dialog is closed when the
 * script ends. A failure cannot leave the timer, so it goes into a one-slot array that rethrow
 * raises once the click returns. The other helpers send synthetic SWT events, pump the event loop
 * up to a 60 s limit, and read private widget fields by reflection.
 */
package org.eclipse.mtj.internal.ui.installable.dialogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogItem;
import org.eclipse.jface.window.Window;
import org.eclipse.mtj.core.MTJCore;
import org.eclipse.mtj.internal.ui.configurations.ConfigManageComponent;
import org.eclipse.mtj.internal.ui.configurations.RuntimeConfigurationsView;
import org.eclipse.mtj.internal.ui.installable.SdkCatalogViewer;
import org.eclipse.mtj.internal.ui.installable.SdkDiscoveryItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the Device SDK Manager as a user does, from the Runtime Configurations view, and drives it.
 */
@SuppressWarnings("restriction")
public class SdkDialogDriver {

    public interface Action<T> {
        void run(T window) throws Exception;
    }

    /**
     * Limit in milliseconds (60 s) for both whenOpen's polling and waitUntil, each counted from
     * its own call.
     */
    private static final long TIMEOUT = 60000;

    /**
     * Shows the view with no runtime configuration, and points the dialog at an SDK repository that
     * does not answer.
     */
    public static ConfigManageComponent showView() throws Exception {
        // Port 0 makes the system pick a free port, and the socket is closed by the end of this
        // block, before the URL is used, so nothing listens on that port when the dialog connects.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(SdkDialog.SDK_REPOSITORY_PROPERTY,
                    "http://127.0.0.1:" + closed.getLocalPort() + "/sdkrepository/sdks/discovery.xml");
        }
        RuntimeConfigurationsView view = (RuntimeConfigurationsView) PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getActivePage().showView(RuntimeConfigurationsView.ID);
        // showView gives back the view already open in the page, so configurations from an earlier
        // test can remain; clearing them gives each test an empty start.
        view.getConfigManageComponent().getConfigurations().clear();
        return view.getConfigManageComponent();
    }

    /** Registers these devices, as devices.xml holds them. */
    public static void registerDevices(String devicesXml) throws Exception {
        // Files.writeString replaces any earlier devices.xml rather than adding to it, so each
        // call registers exactly the given fragments inside a devices root; load() runs only after
        // the file is complete.
        Files.writeString(Platform.getStateLocation(Platform.getBundle("org.eclipse.mtj.ui")).append("devices.xml")
                .toFile().toPath(), "<devices>" + devicesXml + "</devices>");
        MTJCore.getDeviceRegistry().load();
    }

    /**
     * Clicks the component's button and runs the script once the dialog shows its catalog; the
     * dialog is closed afterwards.
     */
    public static void withDialog(ConfigManageComponent component, Action<SdkDialog> script) throws Exception {
        // whenOpen must be armed before the click, so its timer fires from whichever event loop
        // runs while the dialog is open. The result is read right after the click, so it covers
        // the script only when the dialog has opened and closed within the click's handling.
        Throwable[] failure = whenOpen(SdkDialog.class,
                dialog -> ((Combo) get(dialog, "resolutionCombo")).getItemCount() > 0, script);
        click(component.getManageButton());
        rethrow(failure);
    }

    /**
     * From the event loop, runs the action on the window of that type once it is open and ready,
     * then closes the window if the action left it open.
     * 
     * @return where a failure of the action is put
     */
    public static <T extends Window> Throwable[] whenOpen(Class<T> type, Predicate<T> ready, Action<T> action) {
        // Display.getCurrent() is null off the UI thread, so this must be called from the thread
        // that owns the display.
        Display display = Display.getCurrent();
        Throwable[] failure = new Throwable[1];
        long deadline = System.currentTimeMillis() + TIMEOUT;
        // An anonymous class, not a lambda, so that run() can pass itself to timerExec and re-arm
        // every 100 ms until the window is ready or the deadline passes.
        display.timerExec(100, new Runnable() {
            public void run() {
                T window = findWindow(type);
                boolean open = window != null && ready.test(window);
                if (!open && System.currentTimeMillis() < deadline) {
                    display.timerExec(100, this);
                    return;
                }
                try {
                    // At the deadline with no ready window, this AssertionError is caught below
                    // and stored, so it reaches the caller through the array like any other
                    // failure.
                    if (!open) {
                        throw new AssertionError(type.getSimpleName() + " did not open");
                    }
                    action.run(window);
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    // The window is closed on success, failure and timeout alike; a window that
                    // was found but never became ready is closed too.
                    if (window != null) {
                        window.close();
                    }
                }
            }
        });
        // The array is still empty when returned, and the timer fills it later, so read it only
        // after the event loop has run the timer, as withDialog does after the click.
        return failure;
    }

    /**
     * Exceptions keep their own type, checked ones included, and anything else is raised as an
     * Error, such as JUnit's AssertionError; an empty slot raises nothing.
     */
    public static void rethrow(Throwable[] failure) throws Exception {
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        } else if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T findWindow(Class<T> type) {
        // JFace windows store themselves as their shell's data, so matching on shell data yields
        // the Window object; invisible shells are skipped, and the first match in getShells order
        // wins.
        for (Shell shell : Display.getCurrent().getShells()) {
            if (type.isInstance(shell.getData()) && shell.isVisible()) {
                return (T) shell.getData();
            }
        }
        return null;
    }

    /** Handles the pending events, and those that come until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        Display display = Display.getCurrent();
        long deadline = System.currentTimeMillis() + TIMEOUT;
        do {
            // Pending events are always dispatched before the condition is first tested, so the
            // condition sees their effects.
            while (display.readAndDispatch()) {
                // handle all pending events
            }
            if (condition.getAsBoolean()) {
                return;
            }
            // The empty 50 ms timer wakes sleep() even when no other event arrives, so the
            // condition and the deadline are checked at least every 50 ms instead of sleep
            // blocking indefinitely.
            display.timerExec(50, () -> {
            });
            display.sleep();
        } while (System.currentTimeMillis() < deadline);
        // Reached only after 60 s in which the condition never held.
        throw new AssertionError("timed out");
    }

    public static void flush() {
        // A condition that always holds makes this dispatch what is queued and return without
        // sleeping; timers not yet due stay pending.
        waitUntil(() -> true);
    }

    public static void click(Widget widget) {
        // notifyListeners calls the listeners directly and changes no widget state, so callers
        // must set the selection first; the Event carries only default fields.
        widget.notifyListeners(SWT.Selection, new Event());
        flush();
    }

    /** Checks or unchecks a check box as the user does. */
    public static void check(SdkDialog dialog, String buttonField, boolean checked) {
        Widget button = get(dialog, buttonField);
        ((Button) button).setSelection(checked);
        // setSelection comes first because the synthetic Selection does not toggle the box itself.
        click(button);
    }

    public static void select(Combo combo, String item) {
        // indexOf gives -1 for an unknown item and Combo.select ignores it, so the Selection still
        // fires with the previous choice unchanged.
        combo.select(combo.indexOf(item));
        click(combo);
    }

    public static SdkCatalogViewer viewer(SdkDialog dialog) {
        return get(dialog, "viewer");
    }

    /** The SDK rows that the dialog shows. */
    public static List<SdkDiscoveryItem<?>> rows(SdkDialog dialog) {
        return findAll(viewer(dialog).getViewer().getControl(), SdkDiscoveryItem.class);
    }

    /** The names of the SDK rows, sorted. */
    public static List<String> rowNames(SdkDialog dialog) {
        List<String> names = new ArrayList<String>();
        for (SdkDiscoveryItem<?> row : rows(dialog)) {
            // Each row's data must be a CatalogItem, or this cast fails.
            names.add(((CatalogItem) row.getData()).getName());
        }
        // Sorted so that assertions do not depend on display order: the two names share their
        // first word, then Full sorts before Messenger.
        Collections.sort(names);
        return names;
    }

    public static SdkDiscoveryItem<?> row(SdkDialog dialog, String sdkName) {
        for (SdkDiscoveryItem<?> row : rows(dialog)) {
            // Exact, case-sensitive match; the first row in widget-tree order wins.
            if (((CatalogItem) row.getData()).getName().equals(sdkName)) {
                return row;
            }
        }
        throw new AssertionError("no row " + sdkName);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> findAll(Control control, Class<? super T> type) {
        List<T> found = new ArrayList<T>();
        // Pre-order walk: a control comes before its children, so results follow the widget tree's
        // order; a disposed match is left out, but its children are still searched.
        if (type.isInstance(control) && !control.isDisposed()) {
            // Unchecked: the caller chooses T, and type only needs to be T or a supertype of it,
            // so a wrong T shows up later as a ClassCastException at the caller.
            found.add((T) control);
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                found.addAll(findAll(child, type));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object object, String fieldName) {
        // A Class argument starts the search at that class, and field.get then ignores the object
        // for a static field; otherwise the search starts at the object's runtime class.
        Class<?> start = object instanceof Class ? (Class<?>) object : object.getClass();
        // Walks up the superclass chain so that private fields declared in a superclass are found;
        // where a subclass shadows a name, the first declaration met wins.
        for (Class<?> type = start; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // No class in the chain declares the field.
        throw new IllegalArgumentException(fieldName);
    }

    /**
     * As withDialog, with the SDK repository stand-in running on this machine and the dialog pointed
     * at it.
     */
    public static void withDialogOnSdkRepository(ConfigManageComponent component, Action<SdkDialog> script)
            throws Exception {
        // showView has already run by the time its result is passed in, so the URL set by
        // startSdkRepository replaces the unreachable one, not the other way round.
        Process repository = startSdkRepository();
        try {
            withDialog(component, script);
        } finally {
            // destroy runs even when the script fails, so the repository process does not outlive
            // the test.
            repository.destroy();
        }
    }

    private static Process startSdkRepository() throws IOException {
        String stubs = System.getProperty("stubs.dir");
        // The java launcher compiles and runs the single source file. stderr is discarded, so only
        // stdout is read below.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dsdk.repository.home=" + stubs + "/sdk-repository", stubs + "/sdk-repository/SdkRepository.java")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        System.setProperty(SdkDialog.SDK_REPOSITORY_PROPERTY, line.substring(line.indexOf("http")));
        return process;
    }
}

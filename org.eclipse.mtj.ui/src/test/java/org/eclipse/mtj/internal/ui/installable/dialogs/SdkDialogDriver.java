package org.eclipse.mtj.internal.ui.installable.dialogs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.equinox.internal.p2.discovery.model.CatalogItem;
import org.eclipse.mtj.internal.ui.configurations.ConfigManageComponent;
import org.eclipse.mtj.internal.ui.configurations.RuntimeConfigurationsView;
import org.eclipse.mtj.internal.ui.installable.SdkCatalogViewer;
import org.eclipse.mtj.internal.ui.installable.SdkDiscoveryItem;
import org.eclipse.swt.SWT;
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

    public interface Script {
        void run(SdkDialog dialog) throws Exception;
    }

    private static final long TIMEOUT = 60000;

    public static ConfigManageComponent showView() throws Exception {
        RuntimeConfigurationsView view = (RuntimeConfigurationsView) PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getActivePage().showView(RuntimeConfigurationsView.ID);
        return view.getConfigManageComponent();
    }

    /**
     * Clicks the component's button, runs the script once the dialog shows its catalog, then closes
     * the dialog if the script left it open.
     */
    public static void withDialog(ConfigManageComponent component, Script script) throws Exception {
        Display display = Display.getCurrent();
        Throwable[] failure = new Throwable[1];
        long deadline = System.currentTimeMillis() + TIMEOUT;
        display.timerExec(100, new Runnable() {
            public void run() {
                SdkDialog dialog = findWindow(SdkDialog.class);
                boolean loaded = dialog != null && ((Combo) get(dialog, "resolutionCombo")).getItemCount() > 0;
                if (!loaded && System.currentTimeMillis() < deadline) {
                    display.timerExec(100, this);
                    return;
                }
                try {
                    if (!loaded) {
                        throw new AssertionError("the Device SDK Manager did not show its catalog");
                    }
                    script.run(dialog);
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    for (Shell shell : display.getShells()) {
                        if (shell.getData() instanceof SdkDialog) {
                            shell.close();
                        }
                    }
                }
            }
        });
        click(component.getManageButton());
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        } else if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T findWindow(Class<T> type) {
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
            while (display.readAndDispatch()) {
                // handle all pending events
            }
            if (condition.getAsBoolean()) {
                return;
            }
            display.timerExec(50, () -> { });
            display.sleep();
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("timed out");
    }

    public static void flush() {
        waitUntil(() -> true);
    }

    public static void click(Widget widget) {
        widget.notifyListeners(SWT.Selection, new Event());
    }

    public static void select(Combo combo, String item) {
        combo.select(combo.indexOf(item));
        click(combo);
        flush();
    }

    public static SdkCatalogViewer viewer(SdkDialog dialog) {
        return get(dialog, "viewer");
    }

    /** The SDK rows that the dialog shows, as their catalog items. */
    public static List<SdkDiscoveryItem<?>> rows(SdkDialog dialog) {
        return findAll(viewer(dialog).getViewer().getControl(), SdkDiscoveryItem.class);
    }

    public static List<String> rowNames(SdkDialog dialog) {
        List<String> names = new ArrayList<String>();
        for (SdkDiscoveryItem<?> row : rows(dialog)) {
            names.add(((CatalogItem) row.getData()).getName());
        }
        return names;
    }

    public static SdkDiscoveryItem<?> row(SdkDialog dialog, String sdkName) {
        for (SdkDiscoveryItem<?> row : rows(dialog)) {
            if (((CatalogItem) row.getData()).getName().equals(sdkName)) {
                return row;
            }
        }
        throw new AssertionError("no row " + sdkName);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> findAll(Control control, Class<? super T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(control) && !control.isDisposed()) {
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
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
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
        throw new IllegalArgumentException(fieldName);
    }
}

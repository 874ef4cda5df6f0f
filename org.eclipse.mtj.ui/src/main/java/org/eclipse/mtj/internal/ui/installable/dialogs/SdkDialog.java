/*
 * Shows a device SDK picker that filters a p2 discovery catalog of installable SDKs by device
 * model, input type, keypad type and screen size, then adds runtime configurations for the checked
 * SDKs. The constructor refreshes the installed-SDK list. createDialogArea builds the filter panel
 * and then the catalog viewer. Building the viewer probes the network to pick a remote or bundled
 * discovery strategy and schedules a job. That job posts the catalog refresh, the device combo
 * fill, model image loading, tile creation and resolution listing to the UI thread in that order.
 * Device tiles move between a visible grid, a zero-size hidden composite and a single-device
 * detail composite, and each change of filters or selection ends by rebuilding an SdkFilter on the
 * viewer.
 */
package org.eclipse.mtj.internal.ui.installable.dialogs;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.core.helpers.LogHelper;
import org.eclipse.equinox.internal.p2.discovery.Catalog;
import org.eclipse.equinox.internal.p2.discovery.DiscoveryCore;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogCategory;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogItem;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.CatalogConfiguration;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.mtj.core.MTJCore;
import org.eclipse.mtj.core.installableSDK.internal.discovery.InstallableSDKCatalogItem;
import org.eclipse.mtj.core.installableSDK.internal.discovery.MyBundleDiscoveryStrategy;
import org.eclipse.mtj.core.installableSDK.internal.discovery.SdkRemoteBundleDiscoveryStrategy;
import org.eclipse.mtj.core.persistence.PersistenceException;
import org.eclipse.mtj.core.project.runtime.MTJRuntime;
import org.eclipse.mtj.core.project.runtime.MTJRuntimeList;
import org.eclipse.mtj.core.sdk.device.IDevice;
import org.eclipse.mtj.internal.core.project.runtime.MTJRuntimeListUtils;
import org.eclipse.mtj.internal.ui.MTJUIPluginImages;
import org.eclipse.mtj.internal.ui.configurations.ConfigManageComponent;
import org.eclipse.mtj.internal.ui.device.models.DeviceTooltip;
import org.eclipse.mtj.internal.ui.device.models.IModels;
import org.eclipse.mtj.internal.ui.installable.InstalledSdks;
import org.eclipse.mtj.internal.ui.installable.SdkCatalogViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class SdkDialog extends Dialog implements IRunnableContext
{
    /**
     * First entry of the resolution combo; index 0, or no selection, means "any screen size" in
     * applayFilter and setParentByResolution.
     */
    private static final String SCREEN_SIZE = "Screen Size";

    /**
     * System property that points the dialog at another SDK repository directory.
     */
    public static final String SDK_REPOSITORY_PROPERTY = "org.eclipse.mtj.ui.sdkRepository";

    /**
     * Height hint shared by the three input-type icon labels, so the three rows of the filter grid
     * line up at the same height.
     */
    private static final int INPUT_TYPE_ICON_HEIGHT = 62;

    /**
     * Key in the shared fontRegistry for the "Select Device" label font; the constructor puts the
     * font data under it on every opening, replacing the previous entry.
     */
    private static final String SELECT_SEARCH_FONT = "selectSearchFont";

    /**
     * Root of the dialog area; its children are the hidden composite, the device selection area,
     * the catalog viewer control and the progress bar, in that order, and most widgets copy its
     * white background.
     */
    private Composite control;

    private SdkCatalogViewer viewer;

    /**
     * Input-type and keypad-type values are compared with equals, so an SDK's getInputType and
     * getKeypadType must match these strings exactly, including case and punctuation.
     */
    private static final String NON_TOUCH = "Non-Touch";

    private static final String TOUCH_AND_TYPE = "Touch and Type";

    private static final String FULL_TOUCH = "Full Touch";

    private static final String QWERTY = "QWERTY";

    private static final String ITU_T = "ITU-T";

    /**
     * Runtime list owned by the ConfigManageComponent; the Add button appends to it. It stays null
     * when the single-argument constructor is used.
     */
    private MTJRuntimeList configurations;

    /**
     * One registry for all dialogs, so the fonts are made once and not again for each opening.
     */
    private static final FontRegistry fontRegistry = new FontRegistry(PlatformUI.getWorkbench().getDisplay());

    /**
     * Holds every device name sorted, with an empty first entry, so index 0 means "no device
     * selected"; setFilterToDefault returns it to that entry.
     */
    private Combo deviceModelCombo;

    /**
     * Driven from the UI thread by the monitor built in run; indeterminate style, so it animates
     * regardless of the values set on it.
     */
    private ProgressBar progressBar;

    private ConfigManageComponent configManageComponent;

    /**
     * Starts disabled; getAddButton hands it to other code, which is where it can become enabled.
     */
    private Button addButon;

    /**
     * Scheduled once from initCatalogViewer; the Close button cancels it before closing the
     * dialog.
     */
    private Job updateCatalogJob;

    /**
     * Zero-size parent that parks tiles failing the current filters; applayFilter moves each tile
     * between this composite and phoneModelsComposite, so the visible grid's child count is the
     * number of matching devices.
     */
    private Composite hiddenComposite;

    /**
     * Wrapping grid of visible device tiles. Its child count feeds the "device models found" label
     * and the detail link text, and setViewerFilter reads each child's device name.
     */
    private Composite phoneModelsComposite;

    /**
     * Its content is either phoneModelsComposite or, while one device is selected, a detail
     * composite made by createDetailPhoneModelComposite.
     */
    private ScrolledComposite scrolledComposite;

    private Button nonTouchCheckBoxButton;

    private Button touchTypeCheckBoxButton;

    private Button fullTouchCheckBoxButton;

    private Button ituCheckBoxButton;

    private Button qwertyCheckBoxButton;

    private Label phoneModelsCountLabel;

    private Combo resolutionCombo;

    /**
     * Insertion-ordered, so the combo lists sizes in catalog order with duplicates dropped.
     */
    private Set<String> screenResolutions;

    /**
     * Bordered composite inside the selected tile, or null. Its parent is the tile, and its second
     * child is the Text holding the device name, which setViewerFilter and selectDevice read by
     * index.
     */
    private Control selectedDeviceRectangle;

    private static final String IMODELS_ID = "org.eclipse.mtj.ui.devicemodels";

    /**
     * Static, so the images and tooltips are shared by every dialog instance; executeExtension
     * clears and replaces both on each catalog load.
     */
    private static Hashtable<String, Image> modelImages;

    /**
     * Image key requested along with the per-device keys and used for any tile whose own image is
     * missing.
     */
    public static final String DEFAULT_DEVICE = "placeholder_device.jpg";

    /**
     * Tooltip data keyed by exact device name; showTooltip looks up the selected device here.
     */
    private static Hashtable<String, DeviceTooltip> deviceTooltips;

    /**
     * Selection listener for the input type, keypad type and screen size
     * filters.
     */
    private final class InputTypeSelectionListenner implements
                                                    SelectionListener
    {

        /**
         * Any change to a checkbox or the resolution combo leaves single-device mode: it clears
         * the highlight, moves the selected tile back to the grid and re-filters the tiles. It
         * then resets the device combo and drops the SDK and search filters, and defers the viewer
         * filter rebuild to the event loop, so that rebuild reads the grid as left by this
         * handler.
         */
        public void widgetSelected(SelectionEvent e)
        {
            clearSelection();
            if (selectedDeviceRectangle != null && !selectedDeviceRectangle.isDisposed())
            {
                // The rectangle's parent is the tile itself; showPhoneModelsComposite needs the
                // tile, not the rectangle, to move it back into the grid.
                showPhoneModelsComposite(selectedDeviceRectangle.getParent());
            }
            // Re-filtering runs after the tile is back in the grid, so the selected tile is judged
            // by the new criteria like every other tile.
            filterDeviceTabe();
            setFilterToDefault();
            removeViewerFilter();
            Display.getCurrent().asyncExec(new Runnable()
            {
                public void run()
                {
                    setViewerFilter();
                }
            });
        }

        public void widgetDefaultSelected(SelectionEvent e)
        {
        }

    }

    /**
     * Filter that selects the catalog items (and categories containing
     * them) whose name is in the set of SDK names.
     */
    public class SdkFilter extends ViewerFilter
    {

        /**
         * Constructor for single sdk based filter.
         * 
         * @param sdkName
         */
        public SdkFilter(String sdkName)
        {
            // Wraps the single name in a set so select has only one matching path for both
            // constructors.
            Set<String> set = new HashSet<String>();
            set.add(sdkName);
            this.sdkNames = set;
        }

        /**
         * The constructor for multiple sdks based filter.
         * 
         * @param matchedSdks
         *            the set of MatchedSdks
         */
        public SdkFilter(Set<String> matchedSdks)
        {
            // Keeps the caller's set as is; an empty set makes select return false for every
            // element.
            this.sdkNames = matchedSdks;
        }

        /*
         * (non-Javadoc)
         * @see
         * org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse
         * .jface.viewers.Viewer, java.lang.Object,
         * java.lang.Object)
         */
        @Override
        public boolean select(Viewer aViewer,
            Object parentElement,
            Object element)
        {
            // Items match when their name equals any wanted SDK name, ignoring case; for example
            // "SdkOne" is kept by a filter holding "sdkone".
            if (element instanceof CatalogItem)
            {
                CatalogItem descriptor = (CatalogItem) element;
                for (String sdkName : sdkNames)
                {
                    if (sdkName.equalsIgnoreCase(descriptor.getName()))
                    {
                        return true;
                    }
                }
            }
            else if (element instanceof CatalogCategory)
            {
                // A category is kept when at least one of its items matches, so the heading stays
                // above the items that remain visible.
                List<CatalogItem> item =
                        ((CatalogCategory) element).getItems();
                for (CatalogItem catalogItem : item)
                {
                    for (String sdkName : sdkNames)
                    {
                        if (sdkName.equalsIgnoreCase(catalogItem.getName()))
                        {
                            return true;
                        }
                    }
                }
            }
            // Elements that are neither items nor categories, and items or categories with no
            // match, are hidden.
            return false;
        }

        /**
         * Always replaced by the constructor; the initial empty set is never used.
         */
        private Set<String> sdkNames = new HashSet<String>();
    }

    public SdkDialog(Shell parentShell)
    {
        super(parentShell);

        // FontRegistry.put replaces any font data already stored under this key, so opening the
        // dialog several times keeps one entry.
        fontRegistry.put(SELECT_SEARCH_FONT, new FontData[]
        { new FontData("Segoe UI", 10, SWT.NORMAL) });

        // Refreshes the shared installed-SDK state before the catalog viewer is built from it.
        InstalledSdks.getInstance().refresh();
    }

    /**
     * Preferred constructor: the component must be non-null, since its runtime list is given to
     * the catalog viewer and receives the configurations made by Add.
     */
    public SdkDialog(Shell parentShell, ConfigManageComponent configManageComponent)
    {
        this(parentShell);
        this.configManageComponent = configManageComponent;
        this.configurations = this.configManageComponent.getConfigurations();
    }

    public ConfigManageComponent getConfigManageComponent()
    {
        return this.configManageComponent;
    }

    private void loadDeviceModels()
    {

        // Reads contributions to the device-models extension point; called by the catalog job only
        // after updateCatalog, because the image names come from the refreshed catalog.
        IExtensionRegistry reg = Platform.getExtensionRegistry();

        // get all the extensions for this point
        evaluateAndLoad(reg);

    }

    /**
     * Implementation to evaluate the extension for an extension point
     * i.e. evaluate it to see if it has any and IModels
     * 
     * @param registry
     *            : The registry object of type IExtensionRegistry
     */
    private void evaluateAndLoad(IExtensionRegistry registry)
    {

        // get the extensions for the IMODELS_ID extension point
        IConfigurationElement[] config =
                registry.getConfigurationElementsFor(IMODELS_ID);

        try
        {
            // Each contribution's class is instantiated, and only IModels instances are used; with
            // several, each replaces the static tables, so the last one loaded supplies the images
            // and tooltips.
            for (IConfigurationElement e : config)
            {
                final Object o = e.createExecutableExtension("class");
                if (o instanceof IModels)
                {
                    executeExtension(o);
                }
            }
        }
        catch (CoreException ex)
        {
            // The try surrounds the whole loop, so one contribution that fails to instantiate
            // stops the remaining ones from loading as well.
            System.out.println(ex.getMessage());
        }

    }

    /**
     * Executes the extension logic
     * 
     * @param o
     */
    private void executeExtension(final Object o)
    {
        // SafeRunner sends anything thrown by run to handleException, so a failing contributor
        // does not abort the catalog job and leaves the tables cleared or as they were.
        ISafeRunnable runnable = new ISafeRunnable()
        {

            public void handleException(Throwable e)
            {
                // TODO log it in log file.

            }

            public void run() throws Exception
            {

                // Names are computed before the tables are cleared so the contributor is asked for
                // exactly the images the tiles will need.
                List<String> deviceNames = SdkDialog.this.getAllDevices();
                List<String> imageNames = new ArrayList<String>(deviceNames.size());
                for (String device : deviceNames)
                {
                    // Device names become image file names by replacing spaces with underscores
                    // and lowercasing; for example "Model X 200" becomes "model_x_200.jpg".
                    // updateDevicesTable derives the same key.
                    imageNames.add(device.replace(" ", "_").toLowerCase()
                            + ".jpg");
                }
                // The placeholder image is always requested so updateDevicesTable has a fallback
                // for devices without their own picture.
                imageNames.add(DEFAULT_DEVICE);
                // The tables are static, so clearing them empties the maps that other dialog
                // instances still refer to before the new ones are assigned.
                if (modelImages != null)
                {
                    modelImages.clear();
                }
                if (deviceTooltips != null)
                {
                    deviceTooltips.clear();
                }
                modelImages = ((IModels) o).getModelImages(imageNames);
                deviceTooltips = ((IModels) o).getDevicestooltip();
            }
        };

        SafeRunner.run(runnable);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // Uses OK_ID, so JFace's own OK handling runs for this button too; the listener below
        // builds the configurations for the checked items.
        this.addButon = createButton(parent, IDialogConstants.OK_ID,
                "Add", false);
        this.addButon.setEnabled(false);
        this.addButon.addSelectionListener(new SelectionListener()
        {

            public void widgetSelected(SelectionEvent e)
            {
                // For each checked item, a runtime named after the item is created and bound to
                // the first device registered under that name. Items with no registered device, or
                // whose lookup throws, are skipped without notice.
                List<CatalogItem> checkedItems =
                        SdkDialog.this.viewer.getCheckedItems();

                for (CatalogItem catalogItem : checkedItems)
                {
                    MTJRuntime configuration =
                            MTJRuntimeListUtils.createMTJRuntime(catalogItem.getName());
                    IDevice device = null;
                    List<IDevice> listOfDevices = null;
                    try
                    {
                        listOfDevices =
                                MTJCore.getDeviceRegistry().getDevices(catalogItem.getName());
                    }
                    catch (PersistenceException e1)
                    {
                        e1.printStackTrace();
                    }
                    // The device list may be null after a persistence failure or empty when the
                    // SDK has no devices; both leave device null.
                    if (listOfDevices != null && listOfDevices.size() > 0)
                    {
                        device = listOfDevices.get(0);
                    }
                    if (device != null)
                    {
                        configuration.setDevice(device);
                        // The symbol set is copied from the chosen device so the new configuration
                        // is complete without further setup.
                        configuration.setSymbolSet(device.getSymbolSet());
                        // Appends to the list from ConfigManageComponent, so the new runtimes show
                        // up wherever that list is used.
                        SdkDialog.this.configurations.add(configuration);
                    }
                }

            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
        // Close cancels the catalog job before closing; Dialog builds the dialog area before the
        // button bar, so the job field is already set.
        Button closeButton =
                createButton(parent, IDialogConstants.CLOSE_ID,
                        IDialogConstants.CLOSE_LABEL, false);
        closeButton.addSelectionListener(new SelectionListener()
        {

            public void widgetSelected(SelectionEvent e)
            {

                // The job's run only posts work to the UI thread and never checks its monitor, so
                // cancel prevents only a run that has not started yet.
                SdkDialog.this.updateCatalogJob.cancel();
                close();

            }

            public void widgetDefaultSelected(SelectionEvent e)
            {

            }
        });

    }

    @Override
    protected boolean isResizable()
    {
        // Fixed size: tile widths, scroll hints and indents are set in pixels and assume the
        // default size.
        return false;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        // The title is set here rather than in configureShell, so it appears once the dialog area
        // is built.
        getShell().setText("Device SDK Manager");

        // White background on the root; every child below copies its parent's background so the
        // whole area stays white.
        this.control = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        this.control.setLayout(layout);
        this.control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        this.control.setBackground(PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_WHITE));

        // Invisible composite for hiding phone models
        this.hiddenComposite = new Composite(this.control, SWT.NONE);
        // A zero-size hint keeps the hidden composite out of view while it still serves as a live
        // parent for filtered-out tiles.
        GridDataFactory.fillDefaults().hint(0, 0).applyTo(this.hiddenComposite);

        // The device area is created before the viewer so it sits above the catalog list in the
        // one-column layout.
        createDeviceSelectionComposite(this.control);
        // Blocks in getCatalog while the network probe runs behind a progress dialog, then
        // schedules the catalog job.
        initCatalogViewer();
        // Focus goes to the viewer's search field, which therefore must exist once
        // initCatalogViewer returns.
        this.viewer.getSearchText().setFocus();

        return this.control;
    }

    private Composite createDeviceSelectionComposite(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(composite.getParent().getBackground());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
        GridLayoutFactory.fillDefaults().applyTo(composite);
        // The combo row comes first so it sits above the graphical chooser.
        createDeviceComboComposite(composite);
        createDeviceGraphicalChooser(composite);
        return composite;
    }

    /**
     * Builds an eight-column grid filled in creation order: the first row holds the non-touch
     * icon, checkbox and label, a separator, the ITU-T checkbox and label, another separator, and
     * the right composite. Both separators and the right composite span three rows, so the widgets
     * created afterwards fill only the first six columns of the second and third rows.
     */
    private Composite createDeviceGraphicalChooser(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(composite.getParent().getBackground());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
        GridLayoutFactory.fillDefaults().spacing(0,0).applyTo(composite);
       
        Composite tableComposite = new Composite(composite, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(tableComposite);
        GridLayoutFactory.fillDefaults().numColumns(8).applyTo(tableComposite);
        tableComposite.setBackground(composite.getParent().getBackground());
        
        Label nonTouchIconLabel = new Label(tableComposite, SWT.NONE);
        nonTouchIconLabel.setImage(MTJUIPluginImages.NON_TOUCH_PHONE.createImage());
        // createImage makes a new image, so the label frees it on dispose; the same pattern is
        // used for every icon label here.
        nonTouchIconLabel.addDisposeListener(e -> nonTouchIconLabel.getImage().dispose());
        GridDataFactory.fillDefaults().hint(SWT.DEFAULT, INPUT_TYPE_ICON_HEIGHT).applyTo(nonTouchIconLabel);
        nonTouchIconLabel.setBackground(nonTouchIconLabel.getParent().getBackground());

        this.nonTouchCheckBoxButton = new Button(tableComposite, SWT.CHECK);
        GridDataFactory.fillDefaults().applyTo(this.nonTouchCheckBoxButton);
        this.nonTouchCheckBoxButton.setBackground(composite.getParent().getBackground());
        // All five checkboxes start selected, so at first no tile is hidden by input or keypad
        // type.
        this.nonTouchCheckBoxButton.setSelection(true);
        this.nonTouchCheckBoxButton.addSelectionListener(new InputTypeSelectionListenner());
        Label nonTouchLabel = new Label(tableComposite, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(nonTouchLabel);
        nonTouchLabel.setText("Non touch");
        nonTouchLabel.setBackground(composite.getParent().getBackground());

        Label firstSeparatorLabel = new Label (tableComposite, SWT.SEPARATOR);
        // Spanning three rows draws one vertical line beside all three input-type rows.
        GridDataFactory.fillDefaults().span(1, 3).applyTo(firstSeparatorLabel);
        
        this.ituCheckBoxButton = new Button(tableComposite, SWT.CHECK);
        GridDataFactory.fillDefaults().applyTo(this.ituCheckBoxButton);
        this.ituCheckBoxButton.setSelection(true);
        this.ituCheckBoxButton.setBackground(composite.getParent().getBackground());
        this.ituCheckBoxButton.addSelectionListener(new InputTypeSelectionListenner());
        Label ituLabel = new Label(tableComposite, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(ituLabel);
        ituLabel.setText(ITU_T);
        ituLabel.setBackground(composite.getParent().getBackground());

        Label secondSeparatorLabel = new Label (tableComposite, SWT.SEPARATOR);
        GridDataFactory.fillDefaults().span(1, 3).applyTo(secondSeparatorLabel);        
    
        // Created within the first row so that its three-row span reserves the last column before
        // the later rows are filled.
        Composite rightComposite = new Composite(tableComposite, SWT.NONE);
        GridDataFactory.fillDefaults().span(1, 3).grab(true, true).applyTo(rightComposite);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(rightComposite);
        rightComposite.setBackground(rightComposite.getParent().getBackground());
        
        Composite phoneModelsCountLabelComposite = new Composite (rightComposite, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.BEGINNING, SWT.END).applyTo(phoneModelsCountLabelComposite);
        phoneModelsCountLabelComposite.setBackground(phoneModelsCountLabelComposite.getParent().getBackground());
        // Sixteen-pixel side margins align the count label with the tile grid below it.
        GridLayoutFactory.fillDefaults().spacing(0,0).margins(16, 0).applyTo(phoneModelsCountLabelComposite);
        
        this.phoneModelsCountLabel = new Label(phoneModelsCountLabelComposite, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.END).applyTo(this.phoneModelsCountLabel);
        this.phoneModelsCountLabel.setBackground(this.phoneModelsCountLabel.getParent().getBackground());
 
        
        Composite resolutionComboComposite = new Composite(rightComposite, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.END, SWT.END).applyTo(resolutionComboComposite);
        GridLayoutFactory.fillDefaults().margins(16, 0).applyTo(resolutionComboComposite);
        resolutionComboComposite.setBackground(resolutionComboComposite.getParent().getBackground());
        this.resolutionCombo = new Combo(resolutionComboComposite, SWT.READ_ONLY);
        GridDataFactory.fillDefaults().align(SWT.END, SWT.END).applyTo(this.resolutionCombo);
        // The combo has no items yet, so this select has no effect; addAllResolutions fills and
        // selects it once the catalog loads.
        this.resolutionCombo.select(0);
        // The resolution combo shares the checkbox listener, so changing the screen size leaves
        // single-device mode and re-filters like any checkbox.
        this.resolutionCombo.addSelectionListener(new InputTypeSelectionListenner());

        this.scrolledComposite = new ScrolledComposite(rightComposite, SWT.V_SCROLL);        
        // The 370 by 180 hint sets the visible tile area; 370 is also the width updateDevicesTable
        // lays the grid out at.
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1).hint(370, 180).applyTo(this.scrolledComposite);
        this.scrolledComposite.setBackground(this.scrolledComposite.getParent().getBackground());
        
        this.phoneModelsComposite = new Composite(this.scrolledComposite, SWT.NONE);        
        this.scrolledComposite.setContent(this.phoneModelsComposite);
        this.scrolledComposite.setExpandVertical(true);
        this.scrolledComposite.setExpandHorizontal(true);
        this.scrolledComposite.getVerticalBar().setIncrement(10);
        // A page step of 185 is slightly more than the 180-pixel visible height, so one page click
        // moves about one screen of tiles.
        this.scrolledComposite.getVerticalBar().setPageIncrement(185);
        // On each resize, the minimum size is recomputed at the new client width so the wrapped
        // rows get the right height and the vertical bar matches.
        this.scrolledComposite.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                Rectangle r =  scrolledComposite.getClientArea();
                scrolledComposite.setMinSize(scrolledComposite.getContent().computeSize(r.width, SWT.DEFAULT));
            }         
        });
        RowLayout phoneModelsCompositeLayout = new RowLayout(SWT.HORIZONTAL);
        // Wrapping rows with 12-pixel spacing let tiles flow into as many columns as fit within
        // the width.
        phoneModelsCompositeLayout.wrap = true;
        phoneModelsCompositeLayout.spacing = 12;
        phoneModelsCompositeLayout.pack = true;
        this.phoneModelsComposite.setLayout(phoneModelsCompositeLayout);
        this.phoneModelsComposite.setBackground(this.phoneModelsComposite.getParent().getBackground());

        
        // Created after the right composite, so these widgets fill the second row's first three
        // columns.
        Label touchTypeIconLabel = new Label(tableComposite, SWT.NONE);
        touchTypeIconLabel.setImage(MTJUIPluginImages.TOUCH_TYPE_PHONE.createImage());
        touchTypeIconLabel.addDisposeListener(e -> touchTypeIconLabel.getImage().dispose());
        GridDataFactory.fillDefaults().hint(SWT.DEFAULT, INPUT_TYPE_ICON_HEIGHT).applyTo(touchTypeIconLabel);
        touchTypeIconLabel.setBackground(touchTypeIconLabel.getParent().getBackground());
        
        this.touchTypeCheckBoxButton = new Button(tableComposite, SWT.CHECK);
        GridDataFactory.fillDefaults().applyTo(this.touchTypeCheckBoxButton);
        this.touchTypeCheckBoxButton.setBackground(composite.getParent().getBackground());
        this.touchTypeCheckBoxButton.setSelection(true);
        this.touchTypeCheckBoxButton.addSelectionListener(new InputTypeSelectionListenner());
        Label touchTypeLabel = new Label(tableComposite, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(touchTypeLabel);
        touchTypeLabel.setText("Touch type");
        touchTypeLabel.setBackground(composite.getParent().getBackground());
        
        // The QWERTY checkbox and label take the fifth and sixth columns of the second row, under
        // the ITU-T ones.
        this.qwertyCheckBoxButton = new Button(tableComposite, SWT.CHECK);
        GridDataFactory.fillDefaults().applyTo(this.qwertyCheckBoxButton);
        this.qwertyCheckBoxButton.setSelection(true);
        this.qwertyCheckBoxButton.setBackground(composite.getParent().getBackground());
        this.qwertyCheckBoxButton.addSelectionListener(new InputTypeSelectionListenner());
        Label qwertyLabel = new Label(tableComposite, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(qwertyLabel);
        qwertyLabel.setText("Qwerty");
        qwertyLabel.setBackground(composite.getParent().getBackground());

        // The full-touch row has only icon, checkbox and label; columns five and six of the third
        // row stay empty.
        Label fullTouchIconLabel = new Label(tableComposite, SWT.NONE);
        fullTouchIconLabel.setImage(MTJUIPluginImages.FULL_TOUCH_PHONE.createImage());
        fullTouchIconLabel.addDisposeListener(e -> fullTouchIconLabel.getImage().dispose());
        GridDataFactory.fillDefaults().hint(SWT.DEFAULT, INPUT_TYPE_ICON_HEIGHT).applyTo(fullTouchIconLabel);
        fullTouchIconLabel.setBackground(fullTouchIconLabel.getParent().getBackground());
        
        this.fullTouchCheckBoxButton = new Button(tableComposite, SWT.CHECK);
        GridDataFactory.fillDefaults().applyTo(this.fullTouchCheckBoxButton);
        this.fullTouchCheckBoxButton.setBackground(composite.getParent().getBackground());
        this.fullTouchCheckBoxButton.setSelection(true);
        this.fullTouchCheckBoxButton.addSelectionListener(new InputTypeSelectionListenner());
        Label fullTouchLabel = new Label(tableComposite, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(fullTouchLabel);
        fullTouchLabel.setText("Full touch");
        fullTouchLabel.setBackground(composite.getParent().getBackground());
    
        return composite;
    }

    /**
     * Builds one tile per device name across all SDKs; a name listed by two SDKs gives two tiles.
     * Each tile is a Canvas holding a bordered selection rectangle, whose children are the icon
     * label at index 0 and the name Text at index 1; setViewerFilter and selectDevice rely on that
     * structure and order.
     */
    private void updateDevicesTable()
    {
        for (String device : getAllDevices())
        {

            Composite phoneModelComposite = new Canvas (this.phoneModelsComposite, SWT.NONE);
            GridLayoutFactory.fillDefaults().applyTo(phoneModelComposite);
            phoneModelComposite.setBackground(phoneModelComposite.getParent().getBackground());
            // Fresh RowData is needed because the grid uses RowLayout; tiles moved out to the
            // detail view later get GridData and must get RowData back.
            phoneModelComposite.setLayoutData(new RowData());
            
            Composite selectionRectangle = new Composite(phoneModelComposite, SWT.NONE);
            GridDataFactory.fillDefaults().applyTo(selectionRectangle);
            GridLayoutFactory.fillDefaults().margins(2, 2).applyTo(selectionRectangle);
            selectionRectangle.setBackground(selectionRectangle.getParent().getBackground());
            // Reads the rectangle's data: "selected" draws its border black, anything else
            // white; clearSelection and selectDevice set it and call redraw.
            selectionRectangle.addPaintListener(new PaintListener() {
                public void paintControl (PaintEvent e) {
                    String data = (String)(e.widget.getData());
                    if(data!=null && data.equals("selected")) {
                        // Black marks the selected tile; other tiles get a white border, invisible
                        // on the white background.
                        e.gc.setForeground(new Color(Display.getCurrent(), 0,0,0));
                    } else {
                        e.gc.setForeground(new Color(Display.getCurrent(), 255,255,255));
                    }
                    Rectangle bounds = ((Control) e.widget).getBounds();
                    // Width and height minus one keep the one-pixel border inside the control's
                    // bounds.
                    e.gc.drawRectangle(0, 0, bounds.width - 1, bounds.height - 1);
                }
            });
            
            Label phoneModelIconLabel = new Label (selectionRectangle, SWT.NONE);
            GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(phoneModelIconLabel);
            // Same derivation as in executeExtension, so the key matches an image requested from
            // the models contributor.
            String imageName = device.replace(" ", "_").toLowerCase()
                + ".jpg";

            // Falls back to the placeholder image; if modelImages is null or lacks both keys, the
            // icon label is left without an image.
            if (modelImages != null && modelImages.containsKey(imageName))
            {
                phoneModelIconLabel.setImage(modelImages.get(imageName));
            }
            else if (modelImages != null
                     && modelImages.containsKey(DEFAULT_DEVICE))
            {
                phoneModelIconLabel.setImage(modelImages.get(DEFAULT_DEVICE));
            }
            // The mouse listeners capture the device name, so clicks on either the icon or the
            // text select this tile's device.
            phoneModelIconLabel.addMouseListener(new MouseListener() {
                
                public void mouseUp(MouseEvent e) {
                    selectDevice(device);                    
                }
                
                public void mouseDown(MouseEvent e) {
                    
                }
                
                public void mouseDoubleClick(MouseEvent e) {
                    
                }
            });

            // Read-only wrapping Text, hinted to 100 pixels wide, so long names break over several
            // lines under the icon.
            Text phoneModelLabel = new Text(selectionRectangle, SWT.READ_ONLY|SWT.CENTER|SWT.WRAP|SWT.MULTI);
            GridDataFactory.fillDefaults().hint(100, SWT.DEFAULT).align(SWT.CENTER, SWT.END).applyTo(phoneModelLabel);
            phoneModelLabel.setBackground(phoneModelLabel.getParent().getBackground());
            phoneModelLabel.setText(device);
            // The Text also selects on mouse-up, so a click on the name acts like a click on the
            // icon.
            phoneModelLabel.addMouseListener(new MouseListener() {
                
                public void mouseUp(MouseEvent e) {
                    selectDevice(device);                    
                }
                
                public void mouseDown(MouseEvent e) {
                    
                }
                
                public void mouseDoubleClick(MouseEvent e) {
                    
                }
            });

            // The tile's data is the SDK owning this device; applayFilter casts it back to read
            // the input type, keypad type and screen size.
            phoneModelComposite.setData(getSDKByDeviceName(device));
        }
        // The grid is laid out at the scroll area's 370-pixel width hint before the scroll minimum
        // is computed from the real client width.
        this.phoneModelsComposite.setSize(this.phoneModelsComposite.computeSize(370, SWT.DEFAULT));
        Rectangle r =  this.scrolledComposite.getClientArea();
        this.scrolledComposite.setMinSize(this.scrolledComposite.getContent().computeSize(r.width, SWT.DEFAULT));
        // The count is the number of tiles in the grid, which at this point is every device, since
        // none has been filtered yet.
        this.phoneModelsCountLabel.setText(this.phoneModelsComposite.getChildren().length + " device models found");
        this.phoneModelsCountLabel.pack();
        this.phoneModelsCountLabel.getParent().pack(true);
    }

    /**
     * Appends the header and every distinct SDK screen size, so callers must empty the combo
     * first; selectDevice calls removeAll, and during the catalog job the combo is still empty.
     * The header is selected, leaving the size filter open.
     */
    private void addAllResolutions()
    {
        // The field is rebuilt on each call, so it holds only the sizes from the latest catalog
        // items.
        this.screenResolutions = new LinkedHashSet<String>();
        for (InstallableSDKCatalogItem sdk : getAllSdks())
        {
            String screenSize = sdk.getScreenSize();
            this.screenResolutions.add(screenSize);
        }
        this.resolutionCombo.add(SCREEN_SIZE);
        this.resolutionCombo.select(0);
        for (String screenResolution : this.screenResolutions)
        {
            this.resolutionCombo.add(screenResolution);
        }
    }

    private void createDeviceComboComposite(Composite parent)
    {
        // Three columns: label, device combo and reset button.
        Composite deviceModelComboComposite = new Composite (parent, parent.getStyle());
        GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.BEGINNING).indent(8, 10).applyTo(deviceModelComboComposite);
        deviceModelComboComposite.setBackground(deviceModelComboComposite.getParent().getBackground());
        GridLayoutFactory.fillDefaults().numColumns(3).margins(5, 5).applyTo(deviceModelComboComposite);
        Label devListLabel =
                new Label(deviceModelComboComposite,
                        SWT.RIGHT);
        devListLabel.setBackground(devListLabel.getParent().getBackground());
        devListLabel.setText("Select Device");
        devListLabel.setFont(fontRegistry.get(SELECT_SEARCH_FONT));
        // A near-black gray for the label text, set once when the row is built.
        devListLabel.setForeground(new Color(getShell().getDisplay(),
                new RGB(20, 20, 20)));

        this.deviceModelCombo = new Combo(deviceModelComboComposite, SWT.READ_ONLY);
        // The fixed 162-pixel width and 35-pixel indent place the combo under the filter grid
        // independently of the label width.
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).hint(162, SWT.DEFAULT).indent(35, 0).applyTo(this.deviceModelCombo);
        // Picking a device first puts any selected tile back in the grid without triggering
        // another viewer filter rebuild, then lets selectDevice apply the new choice. Picking the
        // empty first entry passes "" to selectDevice, which then finds no SDK and resets every
        // filter.
        this.deviceModelCombo.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                if (selectedDeviceRectangle != null && !selectedDeviceRectangle.isDisposed()) {
                    resetPhoneModelsComposite(selectedDeviceRectangle.getParent());
                }
                selectDevice(deviceModelCombo.getText());
            }
        });
        Button resetButton = new Button(deviceModelComboComposite, SWT.FLAT);
        GridDataFactory.fillDefaults().indent(233, 0).align(SWT.BEGINNING, SWT.CENTER).applyTo(resetButton);
        Image resetImage = MTJUIPluginImages.RESET_BUTTON.createImage();
        // The reset icon is scaled to 16 by 16 pixels; the full-size image is freed once its pixel
        // data has been copied.
        ImageData scaledTo = resetImage.getImageData().scaledTo(16, 16);
        resetImage.dispose();
        resetImage = new Image(Display.getCurrent(),scaledTo);
        resetButton.setImage(resetImage);
        resetButton.addDisposeListener(e -> resetButton.getImage().dispose());
        resetButton.setBackground(new Color(Display.getDefault(), 255, 255, 255));
        resetButton.setToolTipText("Reset all filters to default value");
        resetButton.addSelectionListener(new SelectionListener()
        {

            public void widgetSelected(SelectionEvent e)
            {
                // Resets every filter and any selection through selectDevice's no-SDK path.
                // selectDevice queues setViewerFilter(""), which runs after the filter added on
                // the next line and removes it again, so the viewer ends without any SdkFilter
                // unless some SDK lists an empty device name.
                selectDevice("");
                setViewerFilter();
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }

        });
    }

    /**
     * Builds the catalog viewer, which receives this dialog both as its runnable context and as
     * its dialog. Building it blocks in getCatalog while the network probe runs. The catalog job
     * scheduled at the end does its real work on the UI thread.
     */
    private void initCatalogViewer()
    {
        // Create Catalog with environment and set it to the viewer as
        // input
        IShellProvider provider = new IShellProvider()
        {
            public Shell getShell()
            {
                return SdkDialog.this.getShell();
            }
        };
        this.viewer =
                new SdkCatalogViewer(getCatalog(),
                        provider, this, getConfiguration(),
                        this.configurations, this);
        this.viewer.createControl(this.control);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(
                this.viewer.getControl());
        // The progress bar is added after the viewer control, so it appears below the catalog
        // list.
        Composite progressBarComposite = new Composite(control, SWT.NONE);
        GridDataFactory.fillDefaults().applyTo(progressBarComposite);
        progressBarComposite.setLayout(new GridLayout(1, false));

        this.progressBar = new ProgressBar(progressBarComposite,
                SWT.HORIZONTAL | SWT.INDETERMINATE | SWT.SMOOTH);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true,
                true).applyTo(this.progressBar);
        // The job's only work is to post a runnable to the display, so every step below runs on
        // the UI thread. Their order matters: the combo and tiles read the refreshed catalog, and
        // tiles need modelImages loaded first.
        this.updateCatalogJob = new Job("Update SDK Catalog")
        {

            @Override
            public IStatus run(IProgressMonitor monitor)
            {
                Display.getDefault().asyncExec(new Runnable()
                {
                    public void run()
                    {

                        SdkDialog.this.viewer.updateCatalog();
                        updateDevicesCombo();
                        loadDeviceModels();
                        updateDevicesTable();
                        addAllResolutions();

                    }
                });
                return Status.OK_STATUS;
            }
        };
        this.updateCatalogJob.schedule();
    }

    /**
     * Runs the network probe in a forked, non-cancelable progress dialog and picks a single
     * discovery strategy from its result: remote when the directory answers, bundled otherwise. If
     * the runnable throws or is interrupted, the trace is printed and the catalog is returned
     * without any strategy.
     */
    private Catalog getCatalog()
    {
        final Catalog catalog = new Catalog();
        catalog.setEnvironment(DiscoveryCore.createEnvironment());
        // Update sites are not checked for availability, so items are listed even when their
        // repositories cannot be reached.
        catalog.setVerifyUpdateSiteAvailability(false);
        ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
        try
        {
            dialog.run(true, false, new IRunnableWithProgress()
            {
                
                public void run(IProgressMonitor monitor)
                {
                    monitor.beginTask("Loading sdks ...", IProgressMonitor.UNKNOWN);
                    // The system property overrides the built-in directory location.
                    String url = System.getProperty(SDK_REPOSITORY_PROPERTY, "https://sdk-repository.example/"
                        + "sdkrepository/sdks/discovery.xml");
                    if (checkNetwork(url))
                    {
                        SdkRemoteBundleDiscoveryStrategy remoteDiscoveryStrategy =
                            new SdkRemoteBundleDiscoveryStrategy();
                        remoteDiscoveryStrategy.setDirectoryUrl(url);
                        catalog.getDiscoveryStrategies().add(
                            remoteDiscoveryStrategy);
                    }
                    else
                    {
                        // An unreachable directory is logged as an error before falling back to
                        // the bundled device list.
                        LogHelper.log(new Status(IStatus.ERROR,
                            "org.eclipse.equinox.p2.discovery"
                                , "No Network reading offline device list"));
                        catalog.getDiscoveryStrategies().add(
                            new MyBundleDiscoveryStrategy());
                    }
                    monitor.done();
                }
            });
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return catalog;
    }

    /**
     * Reachability test: the URL counts as reachable when reading the response code and message
     * throws nothing, whatever the HTTP status is. Any exception, including a non-HTTP URL failing
     * the cast, yields false.
     */
    public static boolean checkNetwork(String url)
    {
        try
        {
            HttpURLConnection httpConnection = getConnection(url);
            if(httpConnection == null){
                return false;
            }
            httpConnection.getResponseMessage();
            // Reading the response forces the connection, since openConnection alone does not
            // contact the server.
            httpConnection.getResponseCode();
            
            httpConnection.disconnect();
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }
    
    /**
     * openConnection only builds a connection object without contacting the server. If building it
     * throws an IOException, such as a malformed URL, it waits 200 ms and tries once more; a
     * second failure is thrown to the caller.
     */
    private static HttpURLConnection getConnection(String urlStr) throws IOException
    {
       HttpURLConnection connection;
       try
       {
           URL url = new URL(urlStr);
           connection = (HttpURLConnection)url.openConnection();         
           return connection;
       }
       catch (IOException e)
       {
           try
          {
              // wait before retrying.
              Thread.sleep(200);
          }
          catch (InterruptedException e1)
          {
          }
          // try to re-connect
          URL url = new URL(urlStr);
          connection = (HttpURLConnection)url.openConnection();         
          return connection;
       }
    }
    
    /**
     * Hides the catalog's tag filter and keeps installed SDKs in the list.
     */
    private CatalogConfiguration getConfiguration()
    {
        CatalogConfiguration configuration = new CatalogConfiguration();
        configuration.setShowTagFilter(false);
        configuration.setShowInstalled(true);
        return configuration;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.jface.operation.IRunnableContext#run(boolean,
     * boolean, org.eclipse.jface.operation.IRunnableWithProgress)
     */
    public void run(boolean fork, boolean cancelable,
        IRunnableWithProgress runnable) throws InvocationTargetException,
        InterruptedException
    {
        // Runs the operation under a monitor that forwards begin, worked and done to the dialog's
        // own progress bar. Each update is posted to the UI thread, and each update checks that
        // the bar still exists, so late updates after closing are dropped.
        NullProgressMonitor monitor = new NullProgressMonitor()
        {
            public void beginTask(final String name, final int totalWork)
            {
                Display.getDefault().asyncExec(new Runnable()
                {
                    public void run()
                    {
                        if (SdkDialog.this.progressBar != null
                            && !SdkDialog.this.progressBar.isDisposed())
                        {
                            SdkDialog.this.progressBar.setMinimum(0);
                            SdkDialog.this.progressBar.setMaximum(totalWork);
                            SdkDialog.this.progressBar.setVisible(true);

                        }
                    }
                });
            }

            public void worked(int work)
            {
                Display.getDefault().asyncExec(new Runnable()
                {
                    public void run()
                    {
                        if (SdkDialog.this.progressBar != null
                            && !SdkDialog.this.progressBar.isDisposed())
                        {
                            SdkDialog.this.progressBar.setSelection(work);

                        }
                    }
                });
            }

            public void done()
            {
                Display.getDefault().asyncExec(new Runnable()
                {
                    public void run()
                    {
                        if (SdkDialog.this.progressBar != null
                            && !SdkDialog.this.progressBar.isDisposed())
                        {
                            // Hiding the bar when the task ends marks completion, since the
                            // indeterminate style never shows a filled bar.
                            SdkDialog.this.progressBar.setVisible(false);

                        }
                    }
                });
            }
        };
        // Display.getCurrent is the caller's display, so this context is expected to be run from
        // the UI thread.
        ModalContext.run(runnable, fork, monitor, Display.getCurrent());

    }

    /**
     * Set the filter to default value.Including the menu items , combo
     * box items ....
     */
    public void setFilterToDefault()
    {
        // Index 0 is the empty entry added by updateDevicesCombo, meaning no device is selected.
        this.deviceModelCombo.select(0);
    }

    /**
     * @return the Add button
     */
    public Button getAddButton()
    {
        return this.addButon;
    }

    /**
     * Sets a viewer filter showing only the SDK of the given device.
     * 
     * @param deviceName
     */
    protected void setViewerFilter(String deviceName)
    {
        // Replaces the SDK filter with one for the SDK that owns the device and also clears the
        // search field. An unknown or empty name leaves the viewer without any SDK filter.
        removeViewerFilter();
        InstallableSDKCatalogItem matchedSdk = getSDKByDeviceName(deviceName);

        if (matchedSdk != null)
        {
            this.viewer.getViewer().addFilter(new SdkFilter(matchedSdk.getName()));
        }
    }

    /**
     * Sets the viewer filter.
     */
    protected void setViewerFilter()
    {
        // Collects the SDKs behind the selected tile and every visible tile, then rebuilds the
        // resolution combo from their sizes. The previous size stays selected if it is still
        // offered, otherwise the header is selected. Finally one SdkFilter is added for the whole
        // set; an empty set hides every catalog entry.
        removeViewerFilter();
        Set<String> matchedSdks = new HashSet<String>();

        // add filter for device selected from device selection rectangle
        String deviceName = "";
        if (this.selectedDeviceRectangle != null && !this.selectedDeviceRectangle.isDisposed())
        {
            // In detail view the selected tile lives outside the grid, so it is read through the
            // rectangle; index 1 is the name Text.
            deviceName = ((Text)((Composite)selectedDeviceRectangle).getChildren()[1]).getText();
            addSdkForDevice(deviceName, matchedSdks);
        }
        // add filter for all devices from devices panel
        for (Control phoneModelComposite : this.phoneModelsComposite.getChildren())
        {
            // Only tiles left in the grid are counted, so devices hidden by the checkboxes or
            // resolution drop their SDKs from the catalog list.
            Composite selRect = (Composite)((Composite)phoneModelComposite).getChildren()[0];
            deviceName = ((Text)selRect.getChildren()[1]).getText();
            addSdkForDevice(deviceName, matchedSdks);
        }

        String currentSelection = this.resolutionCombo.getItem(this.resolutionCombo.getSelectionIndex());
        this.resolutionCombo.removeAll();
        this.resolutionCombo.add(SCREEN_SIZE);
        this.resolutionCombo.select(0);
        Set<String> resolutionsSet = new LinkedHashSet<String>();
        for (String matchedSdk : matchedSdks)
        {
            InstallableSDKCatalogItem sdk = getSDKByName(matchedSdk);
            // The names come from catalog items, so the lookup finds an SDK.
            resolutionsSet.add(sdk.getScreenSize());
        }
        for (String resolution : resolutionsSet)
        {
            this.resolutionCombo.add(resolution);
            // For example, if "240x320" was selected and a matched SDK still has that size, it is
            // reselected; if not, the header remains selected.
            if (currentSelection.equals(resolution))
            {
                this.resolutionCombo.select(this.resolutionCombo.getItemCount() - 1);
            }
        }
        
        this.viewer.getViewer().addFilter(new SdkFilter(matchedSdks));
    }

    private void addSdkForDevice(String deviceName, Set<String> matchedSdks)
    {
        InstallableSDKCatalogItem matchedSdk = getSDKByDeviceName(deviceName);
        if (matchedSdk != null)
        {
            matchedSdks.add(matchedSdk.getName());
        }        
    }

    /**
     * Removes the viewer filters.
     */
    private void removeViewerFilter()
    {
        // Removes only SdkFilter instances and empties the viewer's find filter and search text;
        // other filters on the viewer remain.
        ViewerFilter[] viewerFilters = this.viewer.getViewer().getFilters();
        for(ViewerFilter tempFilter: viewerFilters)
        {
            if (tempFilter instanceof SdkFilter)
            {
                this.viewer.getViewer().removeFilter(tempFilter);
            }
            if (tempFilter instanceof SdkCatalogViewer.FindFilter)
            {
                ((SdkCatalogViewer.FindFilter) tempFilter).setPattern("");
                this.viewer.setSearchText("");
            }
        }
    }

    /**
     * Setting data to "" makes the paint listener draw a white border, which hides the highlight;
     * the field itself is kept.
     */
    public void clearSelection() {
        if (this.selectedDeviceRectangle != null && !this.selectedDeviceRectangle.isDisposed()) {
            this.selectedDeviceRectangle.setData("");
            this.selectedDeviceRectangle.redraw();
        }
    }

    /**
     * @param deviceName
     */
    private void selectDevice(String deviceName)
    {
        InstallableSDKCatalogItem sdk = getSDKByDeviceName(deviceName);
        this.deviceModelCombo.select(0);
        // Combo index is left at 0 when the name is not listed; with duplicate names the last
        // match is selected.
        for (int i = 0; i < this.deviceModelCombo.getItems().length; i++)
        {
            String item = this.deviceModelCombo.getItems()[i];
            if (item.equals(deviceName))
            {
                this.deviceModelCombo.select(i);
            }
        }
        if (sdk != null)
        {
            // The combo is reduced to the header plus this SDK's size, so the search below selects
            // index 1.
            this.resolutionCombo.removeAll();
            this.resolutionCombo.add(SCREEN_SIZE);
            this.resolutionCombo.add(sdk.getScreenSize());
            for (int i = 0; i < this.resolutionCombo.getItems().length; i++)
            {
                String resolution = this.resolutionCombo.getItems()[i];
                if (resolution.equals(sdk.getScreenSize()))
                {
                    this.resolutionCombo.select(i);
                }
            }
            // Exactly one input-type box ends checked when the type matches a constant; an unknown
            // type unchecks all three, and filterDeviceTabe then hides every tile.
            if (sdk.getInputType().equals(NON_TOUCH)){
                this.nonTouchCheckBoxButton.setSelection(true);
            } else {
                this.nonTouchCheckBoxButton.setSelection(false);
            }
            if (sdk.getInputType().equals(TOUCH_AND_TYPE)){
                this.touchTypeCheckBoxButton.setSelection(true);
            } else {
                this.touchTypeCheckBoxButton.setSelection(false);
            }
            if (sdk.getInputType().equals(FULL_TOUCH)){
                this.fullTouchCheckBoxButton.setSelection(true);
            } else {
                this.fullTouchCheckBoxButton.setSelection(false);
            }
            if (sdk.getKeypadType().equals(ITU_T)) {
                this.ituCheckBoxButton.setSelection(true);
            } else {
                this.ituCheckBoxButton.setSelection(false);
            }
            if (sdk.getKeypadType().equals(QWERTY)) {
                this.qwertyCheckBoxButton.setSelection(true);
            } else {
                this.qwertyCheckBoxButton.setSelection(false);
            }
        } else {
            if (this.selectedDeviceRectangle != null && !this.selectedDeviceRectangle.isDisposed()) {
                showPhoneModelsComposite(this.selectedDeviceRectangle.getParent());
            }
            // The combo is emptied first because addAllResolutions only appends.
            this.resolutionCombo.removeAll();
            addAllResolutions();
            this.nonTouchCheckBoxButton.setSelection(true);
            this.touchTypeCheckBoxButton.setSelection(true);
            this.fullTouchCheckBoxButton.setSelection(true);
            this.ituCheckBoxButton.setSelection(true);
            this.qwertyCheckBoxButton.setSelection(true);
        }
        
        // filter the device table, highlight the selected device and show its detail composite
        filterDeviceTabe();
        // Runs after filtering, so only tiles still in the grid can be marked; a device whose tile
        // was filtered out gets no highlight or detail view.
        for (Control phoneModelComposite : this.phoneModelsComposite.getChildren())
        {
            Control selRect = ((Composite)phoneModelComposite).getChildren()[0];
            selRect.setData("");
            Text deviceText = (Text)((Composite)selRect).getChildren()[1];
            if (deviceName.equals(deviceText.getText())) {
                selRect.setData("selected");
                this.selectedDeviceRectangle = selRect;
                // Moves the tile out of the grid into the detail composite while the loop
                // continues over the array fetched before the move.
                createDetailPhoneModelComposite(phoneModelComposite);
            }
            selRect.redraw();
        }
        showTooltip(deviceName);
        // Deferred so the viewer filter is rebuilt after any setViewerFilter already queued by
        // showPhoneModelsComposite, leaving the single-device filter in place.
        Display.getCurrent().asyncExec(new Runnable()
        {
            public void run()
            {
                setViewerFilter(deviceName);
            }
        });
    }

    /**
     * Replaces the scrolled content with a detail view holding only the selected tile and a link
     * back to the full grid. The tile receives GridData here, which showPhoneModelsComposite swaps
     * back for RowData.
     */
    private void createDetailPhoneModelComposite(Control phoneModelComposite)
    {
        Composite detailPhoneModelsComposite = new Composite(this.scrolledComposite, SWT.NONE);
        detailPhoneModelsComposite.setBackground(detailPhoneModelsComposite.getParent().getBackground());
        GridLayoutFactory.fillDefaults().applyTo(detailPhoneModelsComposite);
        phoneModelComposite.setParent(detailPhoneModelsComposite);
        GridDataFactory.fillDefaults().grab(true, true).align(SWT.CENTER, SWT.END).applyTo(phoneModelComposite);
        Link similarDevicesLink = new Link(detailPhoneModelsComposite, SWT.NONE);
        similarDevicesLink.setBackground(similarDevicesLink.getParent().getBackground());
        // The tile has already left the grid, so the count is the other devices only; with 12
        // tiles shown and one selected, the text says 11.
        similarDevicesLink.setText("Acme has " + this.phoneModelsComposite.getChildren().length + " other devices that match your filter criteria. <a>View them</a>");
        GridDataFactory.fillDefaults().grab(true, true).align(SWT.CENTER, SWT.BEGINNING).applyTo(similarDevicesLink);
        similarDevicesLink.addListener(SWT.Selection, new Listener() {
            
            public void handleEvent(Event event)
            {
                // With no href, the event text is the link's anchor text, so this matches a click
                // on the only link.
                if (event.text.equals("View them"))
                {
                    showPhoneModelsComposite(phoneModelComposite); 
                }
            }
        });
        this.scrolledComposite.setContent(detailPhoneModelsComposite);
        Rectangle r =  this.scrolledComposite.getClientArea();
        this.scrolledComposite.setMinSize(this.scrolledComposite.getContent().computeSize(r.width, SWT.DEFAULT));
        // The count label is hidden because the detail view shows its own count in the link text.
        this.phoneModelsCountLabel.setVisible(false);
    }

    /**
     * Leaves the detail view: moves the tile back into the grid with fresh RowData, since it
     * carried GridData from the detail layout. It also restores the grid as scrolled content,
     * disposes the detail composite, resets the device combo and then rebuilds the viewer filter.
     */
    private void showPhoneModelsComposite(Control phoneModelComposite)
    {
        phoneModelComposite.setParent(this.phoneModelsComposite);
        phoneModelComposite.setLayoutData(new RowData());
        this.selectedDeviceRectangle = null;
        
        Control detailPhoneModelsComposite = this.scrolledComposite.getContent();
        this.scrolledComposite.setContent(this.phoneModelsComposite);
        // The grid may already be the content when no detail view is open; it must not be
        // disposed.
        if (detailPhoneModelsComposite != this.phoneModelsComposite) {
            detailPhoneModelsComposite.dispose();
        }
        Rectangle r =  this.scrolledComposite.getClientArea();
        this.scrolledComposite.setMinSize(this.scrolledComposite.getContent().computeSize(r.width, SWT.DEFAULT));
        this.phoneModelsCountLabel.setVisible(true);
        // Resets the device combo, then queues a viewer filter built from the restored grid.
        setFilterToDefault();
        Display.getCurrent().asyncExec(new Runnable()
        {
            public void run()
            {
                setViewerFilter();
            }
        });
    }
    
    /**
     * Same steps as showPhoneModelsComposite without resetting the combo or queuing a viewer
     * filter. The combo listener uses it because selectDevice sets both right after.
     */
    private void resetPhoneModelsComposite(Control phoneModelComposite)
    {
        phoneModelComposite.setParent(this.phoneModelsComposite);
        phoneModelComposite.setLayoutData(new RowData());
        this.selectedDeviceRectangle = null;
        
        Control detailPhoneModelsComposite = this.scrolledComposite.getContent();
        this.scrolledComposite.setContent(this.phoneModelsComposite);
        if (detailPhoneModelsComposite != this.phoneModelsComposite) {
            detailPhoneModelsComposite.dispose();
        }
        Rectangle r =  this.scrolledComposite.getClientArea();
        this.scrolledComposite.setMinSize(this.scrolledComposite.getContent().computeSize(r.width, SWT.DEFAULT));
        this.phoneModelsCountLabel.setVisible(true);
    }

    /**
     * Shows the tooltip of the given device for 10 seconds, if it has one.
     * 
     * @param deviceName
     */
    protected void showTooltip(String deviceName)
    {
        // Shows a warning balloon for the selected device when its name has tooltip data, placed
        // relative to the selected rectangle, and hides it after 10 seconds.
        if(deviceTooltips != null){
         if (deviceTooltips.containsKey(deviceName))
         {
             final ToolTip toolTip = new ToolTip(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_WARNING);
             DeviceTooltip tip = deviceTooltips.get(deviceName);
             toolTip.setMessage(tip.getMesaage());
             toolTip.setText(tip.getTitleMsg());
             Point widgetLocation = this.selectedDeviceRectangle.toDisplay(this.selectedDeviceRectangle.getLocation());
             // The balloon is offset 100 pixels left and 120 pixels down from the rectangle's
             // computed display point.
             toolTip.setLocation(widgetLocation.x-100, widgetLocation.y+120);
             toolTip.setVisible(true);
             // Auto-hide is off, so the balloon stays until the worker thread below removes it.
             toolTip.setAutoHide(false);
             final Display display = Display.getCurrent();
             Thread thread = new Thread(new Runnable()
             {

                 public void run()
                 {
                     try
                     {
                         Thread.sleep(10000); // wait for 10 sec
                     }
                     catch (InterruptedException e)
                     {
                         e.printStackTrace();
                     }
                     // The worker thread cannot touch SWT widgets, so the dispose runs on the UI
                     // thread; the check covers a balloon already disposed with its shell.
                     display.syncExec(new Runnable()
                     {

                         public void run()
                         {
                             if (toolTip != null && !toolTip.isDisposed())
                             {
                                 toolTip.setVisible(false);
                                 toolTip.dispose();
                             }
                         }

                     });
                 }

             });
             thread.start();
         }
        }
    }
    
    
    
    /**
     * Re-evaluates every tile in both the grid and the hidden composite. Tiles moved to hidden in
     * the first pass are checked again in the second with the same result. It then relays out the
     * grid and updates the count.
     */
    private void filterDeviceTabe() {
        for (Control control : this.phoneModelsComposite.getChildren())
        {
            applayFilter(control);
        }
        for (Control control : this.hiddenComposite.getChildren())
        {
            applayFilter(control);
        }
        
        this.phoneModelsComposite.layout(true, true);
        this.phoneModelsCountLabel.setText(this.phoneModelsComposite.getChildren().length + " device models found");
    }

    /**
     * Always moves the tile to hidden first and moves it back only when it passes. It passes when
     * a checked input type matches, the size matches or no size is chosen, and the keypad is
     * allowed. A keypad is allowed when it is ITU-T with that box checked, QWERTY with that box
     * checked, or the tile is full touch with full touch checked. Example: a non-touch QWERTY
     * phone stays hidden when QWERTY is unchecked. The tile's data must be its SDK item.
     */
    protected void applayFilter(Control control)
    {
        InstallableSDKCatalogItem sdk = (InstallableSDKCatalogItem) control.getData();
        String inputType = sdk.getInputType();
        String keypadType = sdk.getKeypadType();
        String screenSize = sdk.getScreenSize();
        control.setParent(this.hiddenComposite);
        if (((this.nonTouchCheckBoxButton.getSelection() && inputType.equals(NON_TOUCH))
             || (this.touchTypeCheckBoxButton.getSelection() && inputType.equals(TOUCH_AND_TYPE))
             || (this.fullTouchCheckBoxButton.getSelection() && inputType.equals(FULL_TOUCH)))
            && (screenSize.equals(this.resolutionCombo.getText()) 
                || this.resolutionCombo.getSelectionIndex() == -1
                || this.resolutionCombo.getSelectionIndex() == 0))
        {
            if ( this.ituCheckBoxButton.getSelection() && keypadType.equals(ITU_T))
            {
                control.setParent(this.phoneModelsComposite);
            }

            if ( this.qwertyCheckBoxButton.getSelection() && keypadType.equals(QWERTY))
            {
                control.setParent(this.phoneModelsComposite);
            }

            if ( this.fullTouchCheckBoxButton.getSelection() && inputType.equals(FULL_TOUCH))
            {
                control.setParent(this.phoneModelsComposite);
            }
        }
        // Each move changes the content size, so the scroll minimum is recomputed after every
        // tile.
        Rectangle r =  this.scrolledComposite.getClientArea();
        this.scrolledComposite.setMinSize(this.scrolledComposite.getContent().computeSize(r.width, SWT.DEFAULT));
    }

    /**
     * Places a tile by screen size alone: header or no selection shows it, otherwise only an exact
     * size match is shown.
     */
    private void setParentByResolution(Control control, String screenSize)
    {
        int selectionIndex = this.resolutionCombo.getSelectionIndex();
        if (selectionIndex == 0 || selectionIndex == -1)
        {
            control.setParent(this.phoneModelsComposite);
        }
        else
        {
            if (screenSize.equals(this.resolutionCombo.getText()))
            {
                control.setParent(this.phoneModelsComposite);
            }
            else
            {
                control.setParent(this.hiddenComposite);
            }
        }
    }

    /**
     * Every catalog item is cast, so all items must be InstallableSDKCatalogItem; before the
     * viewer exists the list is empty.
     */
    private List<InstallableSDKCatalogItem> getAllSdks()
    {
        List<InstallableSDKCatalogItem> allSdks = new ArrayList<InstallableSDKCatalogItem>();
        if (this.viewer != null) {
            List<CatalogItem> items = this.viewer.getCatalog().getItems();
            for (Iterator<CatalogItem> iterator = items.iterator(); iterator.hasNext();)
            {
                InstallableSDKCatalogItem catalogItem = (InstallableSDKCatalogItem) iterator.next();
                allSdks.add(catalogItem);
            }
            return allSdks;
        }
        return allSdks;
    }

    /**
     * Concatenates device names in catalog order, keeping duplicates.
     */
    private List<String> getAllDevices()
    {
        List<String> allDevices = new ArrayList<String>();
        for (InstallableSDKCatalogItem sdk : getAllSdks()) {
            allDevices.addAll(sdk.getDevices());
        }
        return allDevices;
    }
    
    /**
     * Exact, case-sensitive match on the SDK name, unlike SdkFilter, which ignores case; returns
     * null when nothing matches.
     */
    private InstallableSDKCatalogItem getSDKByName(String matchedSdk)
    {
        for (InstallableSDKCatalogItem sdk : getAllSdks()) {
            if (matchedSdk.equals(sdk.getName())) {
                return sdk;
            }
        }
        return null;
    }
    
    /**
     * Returns the first SDK, in catalog order, that lists the device, or null; the empty name used
     * for "no device" normally gives null.
     */
    private InstallableSDKCatalogItem getSDKByDeviceName(String device)
    {
        for (InstallableSDKCatalogItem sdk : getAllSdks()) {
            for (String deviceName : sdk.getDevices()) {
                if (device.equals(deviceName)) {
                    return sdk;
                }
            }
        }
        return null;
    }

    /**
     * Sorts the names and puts an empty entry first so index 0 means no device; pack resizes the
     * combo to the longest name.
     */
    private void updateDevicesCombo() {
        List<String> devices = getAllDevices();
        Collections.sort(devices);
        devices.add(0, "");
        this.deviceModelCombo.setItems(devices.toArray(new String[devices.size()]));
        this.deviceModelCombo.select(0);
        this.deviceModelCombo.pack();
    }

}

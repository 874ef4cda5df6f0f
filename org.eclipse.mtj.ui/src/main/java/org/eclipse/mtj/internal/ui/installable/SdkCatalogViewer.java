/*
 * Shows installable SDKs in a p2 discovery catalog, with categories placed ahead of the items they
 * hold. doCreateViewer builds a control list with a category-first sorter and a filter that hides
 * categories whose items all fail. createControl restyles the inherited find area and captures its
 * search Text, which updateCatalog later fills with autocomplete proposals drawn from SDK
 * attributes, so createControl must run first. doFind removes the viewer's own filter and the
 * SdkDialog filter and resets that dialog before running the inherited text find. FindFilter
 * matches the find text, ignoring case, against an item's fields and a joined attribute string.
 */
package org.eclipse.mtj.internal.ui.installable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.equinox.internal.p2.discovery.Catalog;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogCategory;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogItem;
import org.eclipse.equinox.internal.p2.discovery.util.CatalogCategoryComparator;
import org.eclipse.equinox.internal.p2.discovery.util.CatalogItemComparator;
import org.eclipse.equinox.internal.p2.ui.discovery.util.ControlListItem;
import org.eclipse.equinox.internal.p2.ui.discovery.util.ControlListViewer;
import org.eclipse.equinox.internal.p2.ui.discovery.util.PatternFilter;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.CatalogConfiguration;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.CatalogViewer;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.DiscoveryResources;
import org.eclipse.jface.fieldassist.AutoCompleteField;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.mtj.core.installableSDK.internal.discovery.InstallableSDKCatalogItem;
import org.eclipse.mtj.core.project.runtime.MTJRuntimeList;
import org.eclipse.mtj.internal.ui.installable.dialogs.SdkDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class SdkCatalogViewer extends CatalogViewer {

    /**
     * Returns null until createControl has located the text inside the find area.
     */
    public Text getSearchText() {
        return searchText;
    }

    /**
     * Detaching every Modify listener before setText means this programmatic change does not start
     * a find; the same listeners are put back afterwards.
     */
    public void setSearchText(String findText) {

        Listener[] listeners = searchText.getListeners(SWT.Modify);
        for (Listener listener : listeners) {
            searchText.removeListener(SWT.Modify, listener);
        }

        searchText.setText(findText);

        for (Listener listener : listeners) {
            searchText.addListener(SWT.Modify, listener);
        }
    }

    public static class SdkCatalogContentProvider extends CatalogContentProvider {
        private static final Object[] NO_ELEMENTS = new Object[0];

        public SdkCatalogContentProvider() {
            super();
        }

        @Override
        public Catalog getCatalog() {
            return super.getCatalog();
        }

        /**
         * Each category is inserted at index 0, so categories come first in reverse order, ahead
         * of all items: categories A, B and items x, y give [B, A, x, y]. The sorter then fixes
         * the final order.
         */
        public Object[] getElements(Object inputElement) {
            if (getCatalog() != null) {
                List<Object> items = new ArrayList<Object>(getCatalog().getItems());
                for (CatalogCategory category : getCatalog().getCategories()) {
                    items.add(0, category);
                }
                return items.toArray();
            } else {
                return NO_ELEMENTS;
            }
        }

    }

    /**
     * Items pass according to the inherited doFilter, a category passes only if at least one of
     * its items passes, and any other element always passes.
     */
    private class Filter extends ViewerFilter {
        public Filter() {

        }

        public boolean select(Viewer viewer, Object parentElement, Object element) {
            if (element instanceof CatalogItem) {
                return doFilter((CatalogItem) element);
            } else if (element instanceof CatalogCategory) {
                // only include non-empty categories
                CatalogCategory category = (CatalogCategory) element;
                for (Iterator<CatalogItem> it = category.getItems().iterator(); it.hasNext();) {
                    CatalogItem item = it.next();
                    if (doFilter(item)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

    }

    /**
     * The key under which the find label's font is stored in the shared fontRegistry.
     */
    private static final String SELECT_SEARCH_FONT = "selectSearchFont"; //$NON-NLS-1$

    DiscoveryResources resources;
    Catalog catalog;
    /**
     * One registry for all viewers, so the fonts are made once and not again for each dialog.
     */
    private static final FontRegistry fontRegistry = new FontRegistry(PlatformUI.getWorkbench().getDisplay());
    /**
     * Both static fields read the workbench display when the class loads, so the class can only
     * load while a workbench is running.
     */
    private static final Color WHITE_COLOR = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_WHITE);
    /**
     * This must match the text of the label that the inherited find area creates, or getFindLabel
     * finds nothing and createControl skips all restyling.
     */
    private static final String FIND_LABEL_TEXT = "F&ind:"; //$NON-NLS-1$
    private CatalogContentProvider contentProvider;
    private static final int SEARCH_COMPOSITE_MIN_WIDTH = 600;
    private static final int CATALOG_VIEWER_MIN_HEIGHT = 300;

    private MTJRuntimeList configurations;
    private SdkDialog sdkDialog;
    private Text searchText;
    /**
     * Reused across catalog updates: it is cleared and refilled each time proposals are rebuilt.
     */
    private List<String> contentProposalsStrings = new ArrayList<String>();
    private AutoCompleteField autoCompleteField;

    public SdkCatalogViewer(Catalog catalog, IShellProvider shellProvider, IRunnableContext context,
            CatalogConfiguration configuration, MTJRuntimeList configurations, SdkDialog sdkDialog) {
        super(catalog, shellProvider, context, configuration);
        // Each construction puts the same font data again under the shared key.
        fontRegistry.put(SELECT_SEARCH_FONT, new FontData[] { new FontData("Segoe UI", 10, SWT.NONE) }); //$NON-NLS-1$

        this.configurations = configurations;
        this.sdkDialog = sdkDialog;
    }

    public SdkDialog getSdkDialog() {
        return sdkDialog;
    }

    @Override
    protected PatternFilter doCreateFilter() {
        // The inherited find uses this filter to match the find text.
        return new FindFilter();
    }

    public class FindFilter extends PatternFilter {

        private static final String EMPTY_STRING = ""; //$NON-NLS-1$

        /**
         * A null string never matches; any other string is tested with the inherited wordMatches.
         */
        private boolean filterMatches(String string) {
            if (string == null) {
                return false;
            }

            if (wordMatches(string)) {
                return true;
            }
            return false;
        }

        /**
         * Exposes a category's items as its children, so the pattern filter can test them.
         */
        protected Object[] getChildren(Object element) {
            if (element instanceof CatalogCategory) {
                return ((CatalogCategory) element).getItems().toArray();
            }
            return super.getChildren(element);
        }

        /**
         * Only InstallableSDKCatalogItem elements can match. The test reads the viewer's current
         * filter text rather than a pattern stored on this filter, and checks it as a substring,
         * ignoring case. For example, the text "touch" matches an item whose input type is
         * "Touch".
         */
        @Override
        protected boolean isLeafMatch(Viewer viewer, Object element) {

            if (element instanceof InstallableSDKCatalogItem) {
                InstallableSDKCatalogItem descriptor = (InstallableSDKCatalogItem) element;
                String labelText = SdkCatalogViewer.this.getFilterText();
                String info = EMPTY_STRING;

                if (descriptor instanceof InstallableSDKCatalogItem) {
                    info = getAdditionalFilter(descriptor);
                }
                if (descriptor.getName().toLowerCase().contains(labelText.toLowerCase()) || descriptor.getDescription().toLowerCase().contains(labelText.toLowerCase())
                        || descriptor.getProvider().toLowerCase().contains(labelText.toLowerCase()) || descriptor.getLicense().toLowerCase().contains(labelText.toLowerCase())
                        || info.toLowerCase().contains(labelText.toLowerCase())) {
                    return true;
                }
                return false;
            }

            return false;

        }

    }

    /**
     * Builds the string from id, name, input type, keypad type, platform, runtime and screen size,
     * joined by spaces. Devices, JSRs, APIs and keywords follow, each one followed by a comma. The
     * first of these comes right after the screen size: a screen size S with devices d1, d2 gives
     * "...S d1,d2," before the trim. Any null attribute appears as the word "null".
     */
    private String getAdditionalFilter(InstallableSDKCatalogItem installableSDKCatalogItem) {

        String info = installableSDKCatalogItem.getId() + " " + installableSDKCatalogItem.getName() + " " + installableSDKCatalogItem.getInputType() + " "
                + installableSDKCatalogItem.getKeypadType() + " " + installableSDKCatalogItem.getPlatform() + " "
                + installableSDKCatalogItem.getRuntime() + " " + installableSDKCatalogItem.getScreenSize();

        // Becomes true once any list value has been appended, so that only then is a trailing
        // comma removed.
        boolean lastCharNeeded = false;

        for (Iterator iterator = installableSDKCatalogItem.getDevices().iterator(); iterator.hasNext();) {
            String object = (String) iterator.next();
            info = info + object + ",";
            lastCharNeeded = true;
        }

        for (Iterator iterator = installableSDKCatalogItem.getJsrs().iterator(); iterator.hasNext();) {
            String object = (String) iterator.next();
            info = info + object + ",";
            lastCharNeeded = true;
        }

        for (Iterator iterator = installableSDKCatalogItem.getApis().iterator(); iterator.hasNext();) {
            String object = (String) iterator.next();
            info = info + object + ",";
            lastCharNeeded = true;
        }

        for (Iterator iterator = installableSDKCatalogItem.getKeywords().iterator(); iterator.hasNext();) {
            String object = (String) iterator.next();
            info = info + object + ",";
            lastCharNeeded = true;
        }

        // Removes the comma left after the last list value, then trims any surrounding spaces.
        if (lastCharNeeded) {
            info = info.substring(0, info.length() - 1);
        }

        return info.trim();

    }

    @Override
    public StructuredViewer doCreateViewer(Composite parent) {
        parent.setBackground(WHITE_COLOR);
        //create ControlListViewer
        StructuredViewer viewer = new ControlListViewer(parent, SWT.BORDER) {
            @Override
            protected ControlListItem<?> doCreateItem(Composite parent, Object element) {
                return doCreateViewerItem(parent, element);
            }
        };

        // set the content provider
        contentProvider = doCreateContentProvider();
        // Tells the provider whether categories are shown, according to the inherited setting.
        contentProvider.setHasCategories(isShowCategories());
        viewer.setContentProvider(contentProvider);

        // set the sorter
        viewer.setSorter(new ViewerSorter() {
            CatalogCategoryComparator categoryComparator = new CatalogCategoryComparator();

            CatalogItemComparator itemComparator = new CatalogItemComparator();

            // Elements with no category sort after those with one. Different categories follow
            // categoryComparator. Within one category, the category itself comes first. For
            // example, a category C with items a and b sorts as C, then a and b in item-comparator
            // order.
            public int compare(Viewer viewer, Object o1, Object o2) {
                CatalogCategory cat1 = getCategory(o1);
                CatalogCategory cat2 = getCategory(o2);
                if (cat1 == null) {
                    // Two elements without a category compare as equal, and an uncategorized
                    // element goes after a categorized one.
                    return cat2 != null ? 1 : 0;
                } else if (cat2 == null) {
                    return -1;
                }

                int i = categoryComparator.compare(cat1, cat2);
                if (i == 0) {
                    // items of the same category are either the category or its
                    // children
                    if (o1 instanceof CatalogCategory) {
                        // category always compares before any child
                        return -1;
                    } else if (o2 instanceof CatalogCategory) {
                        return 1;
                    }
                    // Uses the item comparator only when both items hold the very same category
                    // object. Categories that the comparator finds equal but that are distinct
                    // objects fall back to the default ViewerSorter comparison.
                    if (cat1 == cat2 && o1 instanceof CatalogItem && o2 instanceof CatalogItem) {
                        return itemComparator.compare((CatalogItem) o1, (CatalogItem) o2);
                    }
                    return super.compare(viewer, o1, o2);
                }
                return i;
            }

            private CatalogCategory getCategory(Object o) {
                if (o instanceof CatalogCategory) {
                    return (CatalogCategory) o;
                } else if (o instanceof CatalogItem) {
                    return ((CatalogItem) o).getCategory();
                }
                return null;
            }
        });

        // A new resource set is made for each viewer. The dispose listener frees it, and the
        // catalog if one is set, when the list control goes away.
        resources = new DiscoveryResources(parent.getDisplay());
        viewer.getControl().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                resources.dispose();
                if (catalog != null) {
                    catalog.dispose();
                }
            }
        });

        // doFind later removes this filter.
        viewer.addFilter(new Filter());

        return viewer;
    }

    @SuppressWarnings("unchecked")
    protected CatalogContentProvider doCreateContentProvider() {
        return new SdkCatalogContentProvider();
    }

    /**
     * Catalog items become SdkDiscoveryItem rows and categories become SdkCategoryItem rows, both
     * given this viewer. Any other element gets no row.
     */
    @SuppressWarnings("rawtypes")
    protected ControlListItem<?> doCreateViewerItem(Composite parent, Object element) {

        if (element instanceof CatalogItem) {
            return new SdkDiscoveryItem(parent, SWT.NONE, resources, shellProvider, (CatalogItem) element, this);
        } else if (element instanceof CatalogCategory) {
            return new SdkCategoryItem(parent, SWT.NONE, resources, (CatalogCategory) element, this);
        }
        return null;
    }

    /**
     * Left empty, so no header controls are added above the list.
     */
    @Override
    protected void doCreateHeaderControls(Composite parent) {

    }

    /**
     * Restyles the find area of the catalog and keeps a reference to its
     * search text.
     */
    @SuppressWarnings("restriction")
    @Override
    public void createControl(Composite parent) {
        setMinimumHeight(CATALOG_VIEWER_MIN_HEIGHT);
        super.createControl(parent);
        // If no find label exists, the layout keeps its defaults and searchText stays null.
        Label findLabel = getFindLabel(parent);

        if (findLabel == null) {
            return;
        }

        Composite findLabelParent = findLabel.getParent();

        findLabel.setText(Messages.SdkCatalogViewer_2);
        findLabel.setFont(fontRegistry.get(SELECT_SEARCH_FONT));
        findLabel.setBackground(WHITE_COLOR);

        // The label spans one column and two rows, indented 8 pixels horizontally and -1 pixel
        // vertically.
        GridDataFactory.fillDefaults().span(1, 2).indent(8, -1).applyTo(findLabel);

        findLabelParent.setBackground(WHITE_COLOR);
        // A height hint of SWT.DEFAULT keeps the default height, so only the width is fixed at 600.
        GridDataFactory.fillDefaults().hint(SEARCH_COMPOSITE_MIN_WIDTH, SWT.DEFAULT).applyTo(findLabelParent);

        // This cast assumes the find area's composite uses a GridLayout.
        GridLayout gridLayout = (GridLayout) findLabelParent.getLayout();
        gridLayout.marginWidth = 5;

        findLabelParent.getParent().setBackground(WHITE_COLOR);

        // The example label is added as the last child, so the search control keeps index 1 among
        // the children.
        Label exampleTextLabel = new Label(findLabelParent, SWT.NONE);

        exampleTextLabel.setText(Messages.SdkCatalogViewer_3);
        exampleTextLabel.setBackground(exampleTextLabel.getParent().getBackground());
        ((GridLayout) exampleTextLabel.getParent().getLayout()).verticalSpacing = 0;
        ((GridLayout) exampleTextLabel.getParent().getLayout()).marginHeight = 10;

        GridDataFactory.fillDefaults().indent(29, 0).applyTo(exampleTextLabel);

        // Relies on the inherited find area's layout: the label is child 0, and child 1 is a
        // composite whose first child is the Text.
        Control textSearchControl = findLabelParent.getChildren()[1];
        GridData textSearchControlGridData = ((GridData) textSearchControl.getLayoutData());
        textSearchControlGridData.horizontalIndent = 29;
        textSearchControlGridData.grabExcessHorizontalSpace = false;

        searchText = (Text) ((Composite) textSearchControl).getChildren()[0];

    }

    /**
     * Updates the catalog and then refreshes the autocomplete proposals of the
     * search text.
     */
    @Override
    public void updateCatalog() {
        // Proposals are rebuilt after every catalog update, into the one AutoCompleteField of the
        // text.
        super.updateCatalog();
        addAutocompleteFeature();
    }

    /**
     * Adds the autocomplete feature for search text, using as data the SDK
     * attributes.
     * 
     */
    @SuppressWarnings("restriction")
    private void addAutocompleteFeature() {
        // The set drops duplicate values across all SDKs. Only InstallableSDKCatalogItem entries
        // add values, and the proposals follow the set's iteration order, not a sorted order.
        Set<String> proposalsSet = new HashSet<String>();
        List<CatalogItem> items = getCatalog().getItems();
        for (CatalogItem catalogItem : items) {
            if (catalogItem instanceof InstallableSDKCatalogItem) {
                InstallableSDKCatalogItem installableSDKCatalogItem = (InstallableSDKCatalogItem) catalogItem;
                proposalsSet.add(installableSDKCatalogItem.getName());
                proposalsSet.add(installableSDKCatalogItem.getKeypadType());
                proposalsSet.add(installableSDKCatalogItem.getInputType());
                proposalsSet.add(installableSDKCatalogItem.getPlatform());
                proposalsSet.add(installableSDKCatalogItem.getRuntime());
                proposalsSet.add(installableSDKCatalogItem.getScreenSize());
                proposalsSet.addAll(installableSDKCatalogItem.getDevices());
                proposalsSet.addAll(installableSDKCatalogItem.getJsrs());
                proposalsSet.addAll(installableSDKCatalogItem.getApis());
                proposalsSet.addAll(installableSDKCatalogItem.getKeywords());
            }
        }

        // An attribute that an SDK leaves unset is no proposal.
        proposalsSet.remove(null);
        // Clearing first drops any proposals left from the previous catalog.
        contentProposalsStrings.clear();
        contentProposalsStrings.addAll(proposalsSet);

        // The field is created only once, so repeated updates replace its proposals instead of
        // adding more fields to the same text.
        if (autoCompleteField == null) {
            autoCompleteField = new AutoCompleteField(searchText, new TextContentAdapter(), new String[0]);
        }
        autoCompleteField.setProposals(contentProposalsStrings.toArray(new String[contentProposalsStrings.size()]));
    }

    /**
     * Searches depth-first in child order, descending into each composite before checking later
     * siblings. It returns the first Label whose text equals FIND_LABEL_TEXT exactly, or null if
     * there is none.
     */
    private Label getFindLabel(Composite composite) {
        Control[] children = composite.getChildren();
        Label label = null;

        if (children.length > 0) {
            for (Control control : children) {
                if (control instanceof Composite) {
                    label = getFindLabel((Composite) control);
                } else if (control instanceof Label && ((Label) control).getText().equals(FIND_LABEL_TEXT)) {
                    label = (Label) control;
                }

                if (label != null) {
                    return label;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Redeclaring the method makes it callable from classes in this package, since protected
     * access covers the declaring class's package.
     */
    protected void modifySelection(CatalogItem connector, boolean selected) {
        super.modifySelection(connector, selected);
    }

    /**
     * Returns the runtime list that was passed to the constructor.
     */
    public MTJRuntimeList getMTJRuntimeConfig() {
        return configurations;
    }

    @Override
    protected void doFind(String text) {
        // The loop walks the array taken here, so removing filters inside the loop does not
        // disturb it.
        ViewerFilter[] filters = viewer.getFilters();

        for (ViewerFilter viewerFilter : filters) {

            if (viewerFilter instanceof SdkDialog.SdkFilter) {
                viewer.removeFilter(viewerFilter);
            }
            if (viewerFilter instanceof Filter) {
                viewer.removeFilter(viewerFilter);
            }
        }

        // Resets the dialog's filters to their defaults and clears its selection before the new
        // text is applied.
        sdkDialog.setFilterToDefault();
        sdkDialog.clearSelection();

        super.doFind(text);
        // Refreshes so that the removed filters and the new find text show at once.
        viewer.refresh();
    }

    /**
     * The original implementation must be overwritten so that it does not check
     * the catalog contents.
     */
    @Override
    protected void doCheckCatalog() {

    }

    /**
     * Returns the number of items of the category displayed in the viewer after applying
     * "Find" filter and the selected filters in the SdkDialog.
     * 
     */
    public int getFiltredItemsCount(CatalogCategory category) {
        // Counts only items that every current viewer filter accepts, with a null parent.
        // For example, 5 items of the category with 2 rejected by any filter give 3.
        List<CatalogItem> catalogItems = category.getItems();
        ViewerFilter[] viewerFilters = viewer.getFilters();
        int count = 0;

        for (CatalogItem catalogItem : catalogItems) {
            boolean display = true;

            for (ViewerFilter viewerFilter : viewerFilters) {
                // Every filter is tested with a null parent, and a single rejection is enough to
                // leave the item out of the count.
                if (!viewerFilter.select(viewer, null, catalogItem)) {
                    display = false;
                }
            }

            if (display) {
                count++;
            }
        }

        return count;
    }
}

package org.eclipse.mtj.internal.ui.installable;

import org.eclipse.equinox.internal.p2.discovery.model.CatalogCategory;
import org.eclipse.equinox.internal.p2.ui.discovery.util.GradientCanvas;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.AbstractDiscoveryItem;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.CatalogViewer;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.DiscoveryResources;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

/**
 * Header row for one catalog category: the category name on the left, then a right-hand box with
 * the SDK count and, when the category has a summary, an info button.
 */
public class SdkCategoryItem<T extends CatalogCategory> extends AbstractDiscoveryItem<T> {

	private static final String CATEGORY_ITEM_NAME_FONT = "categoryItemNameFont"; //$NON-NLS-1$

	/**
	 * Created when the class loads, on the workbench display; loading this class before the
	 * workbench exists fails in PlatformUI.getWorkbench().
	 */
	private static final Color CATEGORY_ITEM_NAME_COLOR = new Color(PlatformUI.getWorkbench().getDisplay(),
			new RGB(255, 255, 255));

	private static final String CATEGORY_ITEM_NR_SDK_FONT = "categoryItemNrSdkFont"; //$NON-NLS-1$

	/**
	 * One registry for all category items, so the fonts are made once and not again for each item.
	 */
	private static final FontRegistry fontRegistry = new FontRegistry(PlatformUI.getWorkbench().getDisplay());

	private Label nrSDKsLabel;

	private int sdksCount;

	private CatalogViewer catalogViewer;

	public SdkCategoryItem(Composite parent, int style, DiscoveryResources resources, T category,
			CatalogViewer catalogViewer) {
		super(parent, style, resources, category);
		this.catalogViewer = catalogViewer;
		fontRegistry.put(CATEGORY_ITEM_NAME_FONT, new FontData[] { new FontData("Segoe UI", 11, SWT.BOLD) }); //$NON-NLS-1$
		fontRegistry.put(CATEGORY_ITEM_NR_SDK_FONT, new FontData[] { new FontData("Segoe UI", 10, SWT.NORMAL) }); //$NON-NLS-1$
		// Must run after both fonts are put in the registry, since createContent looks them up by
		// key.
		createContent(category);
	}

	/**
	 * True only for a non-null overview whose summary is non-null and non-empty.
	 */
	protected boolean hasTooltip(CatalogCategory category) {
		if (category.getOverview() != null && category.getOverview().getSummary() != null
				&& category.getOverview().getSummary().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	private void createContent(T category) {
		setLayout(new FillLayout());
		GradientCanvas categoryHeaderContainer = new GradientCanvas(this, SWT.NONE);
		categoryHeaderContainer.setSeparatorVisible(true);
		categoryHeaderContainer.setSeparatorAlignment(SWT.TOP);

		categoryHeaderContainer.setBackgroundGradient(
				new Color[] { new Color(getDisplay(), new RGB(36, 102, 215)),
						new Color(getDisplay(), new RGB(104, 160, 255)) },
				new int[] { 160 }, true);

		categoryHeaderContainer.putColor(GradientCanvas.H_BOTTOM_KEYLINE1, resources.getGradientBeginColor());
		categoryHeaderContainer.putColor(GradientCanvas.H_BOTTOM_KEYLINE2, resources.getGradientEndColor());

		GridLayoutFactory.fillDefaults().numColumns(3).margins(5, 5).equalWidth(false)
				.applyTo(categoryHeaderContainer);

		// Create the top Category item name label
		Label nameLabel = new Label(categoryHeaderContainer, SWT.NONE);
		nameLabel.setFont(fontRegistry.get(CATEGORY_ITEM_NAME_FONT));
		nameLabel.setForeground(CATEGORY_ITEM_NAME_COLOR);

		nameLabel.setText(category.getName());
		nameLabel.setBackground(null);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(7, -1).grab(true, false).applyTo(nameLabel);

		// Create a container right aligned that holds the number of sdks
		// and the tooltip for this category (if necessary)
		Composite categoryHeaderRightComposite = new Composite(categoryHeaderContainer, SWT.NONE);
		categoryHeaderRightComposite.setLayout(new GridLayout(2, false));

		// Create the number of SDKs label
		nrSDKsLabel = new Label(categoryHeaderRightComposite, SWT.NONE);
		nrSDKsLabel.setFont(fontRegistry.get(CATEGORY_ITEM_NR_SDK_FONT));
		nrSDKsLabel.setForeground(CATEGORY_ITEM_NAME_COLOR);
		// The count label gets no text here; its text is only written by refresh(), which replaces
		// this value with the viewer's filtered count of this category's items.
		sdksCount = category.getItems().size();

		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(false, false).applyTo(nrSDKsLabel);

		// Add the tooltip for this category
		if (hasTooltip(category)) {
			ToolBar toolBar = new ToolBar(categoryHeaderRightComposite, SWT.FLAT);
			toolBar.setBackground(null);

			// Button for showing the info about this category
			ToolItem infoButton = new ToolItem(toolBar, SWT.PUSH);
			infoButton.setImage(resources.getInfoImage());
			infoButton
					.setToolTipText(org.eclipse.equinox.internal.p2.ui.discovery.wizards.Messages.ConnectorDiscoveryWizardMainPage_tooltip_showOverview);
			hookTooltip(toolBar, infoButton, categoryHeaderContainer, nameLabel, category.getSource(),
					category.getOverview(), null);
			GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(toolBar);
		} else {
			// Create an empty filler label for proper alignment
			new Label(categoryHeaderContainer, SWT.NONE).setText(""); //$NON-NLS-1$
		}
	}

	@Override
	protected void refresh() {		
		// catalogViewer must be an SdkCatalogViewer, or this cast throws.
		sdksCount = ((SdkCatalogViewer) catalogViewer).getFiltredItemsCount(getData());
		// Exactly one gives "1 SDK found"; every other count, including 0, uses the plural.
		if (sdksCount == 1) {
			nrSDKsLabel.setText(sdksCount + " SDK found"); //$NON-NLS-1$
		} else {
			nrSDKsLabel.setText(sdksCount + " SDKs found"); //$NON-NLS-1$
		}
	}

}

/*
 * Builds one row of the SDK discovery catalog for a catalog item: a checkbox and icon, the name,
 * and Edit, Details and Install buttons, plus runtime, detail and device-link lines when the item
 * is an InstallableSDKCatalogItem. The row listens for property changes on its item and posts
 * refresh to the UI thread. refresh checks the installed-SDK list and the viewer's runtime
 * configurations by trimmed, case-insensitive name. It then shows or disables the checkbox and
 * swaps Edit with Details. Checkbox clicks are passed to the SdkCatalogViewer, and Edit opens a
 * device editor for the device found in a lazily loaded device registry.
 */
package org.eclipse.mtj.internal.ui.installable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.internal.p2.discovery.model.CatalogItem;
import org.eclipse.equinox.internal.p2.discovery.model.Overview;
import org.eclipse.equinox.internal.p2.ui.discovery.DiscoveryUi;
import org.eclipse.equinox.internal.p2.ui.discovery.util.WorkbenchUtil;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.AbstractDiscoveryItem;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.CatalogViewer;
import org.eclipse.equinox.internal.p2.ui.discovery.wizards.DiscoveryResources;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.mtj.core.installableSDK.internal.discovery.InstallableSDKCatalogItem;
import org.eclipse.mtj.core.persistence.PersistenceException;
import org.eclipse.mtj.core.project.runtime.MTJRuntime;
import org.eclipse.mtj.core.project.runtime.MTJRuntimeList;
import org.eclipse.mtj.core.sdk.device.IDevice;
import org.eclipse.mtj.core.sdk.device.IDeviceRegistry;
import org.eclipse.mtj.internal.core.sdk.device.DeviceRegistry;
import org.eclipse.mtj.ui.editors.device.DeviceEditorDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;

/**
 * Implements PropertyChangeListener so that the shown item can notify this row, which then re-runs
 * refresh.
 */
public class SdkDiscoveryItem<T extends CatalogItem> extends AbstractDiscoveryItem<T> implements PropertyChangeListener {

	/**
	 * Width hint in pixels given to each button; refresh moves it to whichever of Edit or Details
	 * is shown.
	 */
	private static final int PREFERED_BUTTONS_WIDTH = 55;

	private static final Color DISCOVERY_ITEM_NAME_COLOR = new Color(PlatformUI.getWorkbench().getDisplay(), new RGB(
			18, 18, 18));

	private static final Color DISCOVERY_ITEM_DESCRIPTION_COLOR = new Color(PlatformUI.getWorkbench().getDisplay(),
			new RGB(117, 117, 116));

	/**
	 * Key in the shared font registry for the smaller 8-point font used by the runtime, detail and
	 * device-link lines.
	 */
	private static final String DISCOVERY_ITEM_DECRIPTION = "discoveryItemDecription";

	private static final String DISCOVERY_ITEM_NAME_FONT = "discoveryItemNameFont"; //$NON-NLS-1$

	/**
	 * Package-visible. refresh hides it unless the SDK is installed, and isAddToConfiguration
	 * reads its state.
	 */
	Button selectedCheckBox;

	private Composite checkboxContainer;

	private final CatalogItem item;

	private Label description;

	private Label iconLabel;

	private ToolItem infoButton;

	private Label nameLabel;

	private Link providerLabel;

	private final IShellProvider shellProvider;

	private final CatalogViewer viewer;

	private Label sdkDetailLabel;

	/**
	 * One registry for all SDK rows, so the fonts are made once and not again for each row.
	 */
	private static final FontRegistry fontRegistry = new FontRegistry(PlatformUI.getWorkbench().getDisplay());

	private Button btnInstall;

	private Button btnDetails;

	private Button btnEdit;

	/**
	 * Stays null until getDeviceRegistry first runs, which happens only when Edit looks up a
	 * device.
	 */
	private IDeviceRegistry deviceRegistry;

	public SdkDiscoveryItem(Composite parent, int style, DiscoveryResources resources, IShellProvider shellProvider,
			T item, CatalogViewer viewer) {
		super(parent, style, resources, item);
		this.shellProvider = shellProvider;
		this.item = item;
		this.viewer = viewer;
		// The item holds this listener until the row is disposed; the dispose listener then
		// removes it, so a disposed row gets no more events.
		item.addPropertyChangeListener(this);
		addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				item.removePropertyChangeListener(SdkDiscoveryItem.this);
			}
		});
		// Each new row puts the same font data under the same keys; rows then fetch the fonts from
		// the shared registry by key.
		fontRegistry.put(DISCOVERY_ITEM_NAME_FONT, new FontData[] { new FontData("Segoe UI", 10, SWT.NORMAL) }); //$NON-NLS-1$
		fontRegistry.put(DISCOVERY_ITEM_DECRIPTION, new FontData[] { new FontData("Segoe UI", 8, SWT.NORMAL) });
		
		// Runs after the fields are set, because the listeners created here use item and viewer.
		createContent();
	}

	private void createContent() {
		// Three columns: the checkbox-and-icon container, a middle text column, and the buttons.
		// The outer two span five rows, so the name and the optional lines stack in the middle
		// column.
		GridLayout layout = new GridLayout(3, false);
		layout.marginLeft = 7;
		layout.marginTop = 8;
		layout.marginBottom = 0;

		setLayout(layout);

		checkboxContainer = new Composite(this, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.BEGINNING).span(1, 5).applyTo(checkboxContainer);
		GridLayoutFactory.fillDefaults().spacing(1, 1).numColumns(2).applyTo(checkboxContainer);
		selectedCheckBox = new Button(checkboxContainer, SWT.CHECK);
		GridDataFactory.swtDefaults().align(SWT.END, SWT.BEGINNING).indent(-1, 1).applyTo(selectedCheckBox);

		selectedCheckBox.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				// A default selection is handled the same as a normal click.
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				boolean selected = selectedCheckBox.getSelection();
				((SdkCatalogViewer) viewer).modifySelection(item, selected);
				List<CatalogItem> tempSelItem = viewer.getCheckedItems();
				boolean isAddEnable = tempSelItem != null && tempSelItem.size() > 0;
				((SdkCatalogViewer) viewer).getSdkDialog().getAddButton().setEnabled(isAddEnable);
			}
		});

		iconLabel = new Label(checkboxContainer, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).indent(5, -1).applyTo(iconLabel);
		// Rows whose item has no icon leave the label empty; otherwise the icon is requested at
		// size 48.
		if (item.getIcon() != null) {
			iconLabel.setImage(resources.getIconImage(item.getSource(), item.getIcon(), 48, false));
		}

		nameLabel = new Label(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).indent(5, -1).align(SWT.BEGINNING, SWT.CENTER).applyTo(nameLabel);
		nameLabel.setText(item.getName());
		nameLabel.setFont(fontRegistry.get(DISCOVERY_ITEM_NAME_FONT));
		nameLabel.setForeground(DISCOVERY_ITEM_NAME_COLOR);
		
		isItemInstalled(item);

		Composite buttonsComposite = new Composite(this, SWT.NONE);
		GridDataFactory.fillDefaults().span(1, 5).applyTo(buttonsComposite);
		GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(3).applyTo(buttonsComposite);

		btnEdit = new Button(buttonsComposite, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.END, SWT.BEGINNING).indent(-1, 1).hint(PREFERED_BUTTONS_WIDTH, SWT.DEFAULT)
				.applyTo(btnEdit);
		btnEdit.setText("Edit");
		btnEdit.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// The device is looked up by the item's exact name and is null when no device
				// matches or the registry fails to load.
				final DeviceEditorDialog dialog = new DeviceEditorDialog(getShell());
				dialog.setDevice(findDevice(item.getName()));
				dialog.open();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		btnDetails = new Button(buttonsComposite, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.END, SWT.BEGINNING).hint(PREFERED_BUTTONS_WIDTH, SWT.DEFAULT).indent(-1, 1)
				.applyTo(btnDetails);
		btnDetails.setText("Details");
		// Details gets no listener of its own; the superclass tooltip hook shows the item's
		// overview from it.
		hookTooltip(this, btnDetails, this, nameLabel, item.getSource(), item.getOverview(), null);

		btnInstall = new Button(buttonsComposite, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.END, SWT.BEGINNING).hint(PREFERED_BUTTONS_WIDTH, SWT.DEFAULT).indent(12, 1)
				.applyTo(btnInstall);
		btnInstall.setText("Install");
		btnInstall.setToolTipText("Install SDK");

		btnInstall.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				try {
					List<CatalogItem> list = new ArrayList<CatalogItem>();
					list.add(item);

					// Disabled while the install runs so a second click cannot start another
					// install. It is enabled again if install returns false or throws; what it
					// throws is shown to the user.
					btnInstall.setEnabled(false);
					boolean isSdkInstalled = DiscoveryUi.install(list, new ProgressMonitorDialog(getDisplay()
							.getActiveShell()));
					
					// A true result keeps Install disabled; a false result enables it again.
					btnInstall.setEnabled(!isSdkInstalled);

				} catch (Exception ex) {
					System.out.println(ex);
					btnInstall.setEnabled(true);
					MessageDialog.openError(getShell(), "Install SDK", ex.toString());
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Other kinds of catalog item get only the name line and the buttons.
		if (item instanceof InstallableSDKCatalogItem) {
			InstallableSDKCatalogItem sdkItem = (InstallableSDKCatalogItem) item;

			Label lblRuntime = new Label(this, SWT.WRAP);
			// Width hint 100 together with SWT.WRAP and horizontal grab makes long text wrap
			// instead of widening the row.
			GridDataFactory.fillDefaults().grab(true, false).indent(5, -1).hint(100, SWT.DEFAULT).applyTo(lblRuntime);
			lblRuntime.setText("Java Runtime " + sdkItem.getRuntime());
			lblRuntime.setFont(fontRegistry.get(DISCOVERY_ITEM_DECRIPTION));
			lblRuntime.setForeground(DISCOVERY_ITEM_DESCRIPTION_COLOR);
			

			sdkDetailLabel = new Label(this, SWT.WRAP);
			GridDataFactory.fillDefaults().grab(true, false).indent(5, -1).hint(100, SWT.DEFAULT).applyTo(sdkDetailLabel);
			// Joins input type, keypad type and screen size, in that order, with ", " between
			// them.
			sdkDetailLabel.setText(sdkItem.getInputType() + ", " + sdkItem.getKeypadType() + ", " //$NON-NLS-1$ //$NON-NLS-2$
					+ sdkItem.getScreenSize());
			sdkDetailLabel.setForeground(new Color(getDisplay(), 155, 154, 154));
			sdkDetailLabel.setFont(fontRegistry.get(DISCOVERY_ITEM_DECRIPTION));
			sdkDetailLabel.setForeground(DISCOVERY_ITEM_DESCRIPTION_COLOR);

			Link linkListOfDevices = new Link(this, SWT.WRAP);
			GridDataFactory.fillDefaults().grab(true, false).indent(5, -1).hint(100, SWT.DEFAULT).applyTo(linkListOfDevices);
			final String target = sdkItem.getSupportedDevicesURL();
			// Only the count and the word device form the clickable part. A click opens target in
			// the external browser; a malformed URL or a browser failure is printed and otherwise
			// ignored.
			linkListOfDevices.setText("Supports <A>" + sdkItem.getDevices().size() + " device</A> models"); //$NON-NLS-1$ //$NON-NLS-2$
			linkListOfDevices.setFont(fontRegistry.get(DISCOVERY_ITEM_DECRIPTION));
			linkListOfDevices.setForeground(DISCOVERY_ITEM_DESCRIPTION_COLOR);
			linkListOfDevices.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					try {
						IWebBrowser browser = WorkbenchBrowserSupport.getInstance().getExternalBrowser();
						browser.openURL(new URL(target));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
		}

	}

	/**
	 * Trims the item name and compares it, ignoring case, with each trimmed entry from
	 * InstalledSdks, so " Foo " matches "foo". A null list gives false, and so does any exception.
	 * Before returning false, the method passes sdkItem to removeFromP2ProfileRegistry.
	 */
	private boolean isItemInstalled(CatalogItem sdkItem) {
		try {

			String currentSdkName = item.getName().trim();
			List<String> sdks = InstalledSdks.getInstance().getInstalledSdks();

			if (sdks != null) {
				for (String sdk : sdks) {
					if (sdk.trim().equalsIgnoreCase(currentSdkName)) {
						return true;
					}
				}
			}

			removeFromP2ProfileRegistry(sdkItem);
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private void removeFromP2ProfileRegistry(CatalogItem catalogItem) {
	}

	/**
	 * The link spans all three columns. With a certification it reads "by provider, license,
	 * Certified", with a link and a tooltip. Otherwise it reads "by provider, license" when there
	 * is a license, or just the provider.
	 */
	public void createProviderLabel() {

		providerLabel = new Link(this, SWT.RIGHT);
		GridDataFactory.fillDefaults().span(3, 1).align(SWT.BEGINNING, SWT.CENTER).applyTo(providerLabel);
		providerLabel.setForeground(resources.getColorDisabled());
		if (item != null) {
			if (item.getCertification() != null) {
				providerLabel.setText(NLS.bind("by {0}, {1}, <a>Certified</a>", //$NON-NLS-1$
						new String[] { item.getProvider(), item.getLicense(), item.getCertification().getName() }));

				if (item.getCertification().getUrl() != null) {
					// The listener is added only when the certification has a URL, so without one
					// the Certified link does nothing.
					providerLabel.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							WorkbenchUtil.openUrl(item.getCertification().getUrl(), IWorkbenchBrowserSupport.AS_EXTERNAL);
						}
					});
				}

				// The tooltip overview is built from the certification's description, URL and
				// icon, not from the item's own overview.
				Overview overview = new Overview();
				overview.setSummary(item.getCertification().getDescription());
				overview.setUrl(item.getCertification().getUrl());
				Image image = resources.getIconImage(item.getSource(), item.getCertification().getIcon(), 48, true);
				hookTooltip(providerLabel, providerLabel, this, providerLabel, item.getSource(), overview, image);

			} else if (item.getLicense() != null) {
				providerLabel.setText(NLS.bind("by {0}, {1}", item.getProvider(), item.getLicense())); //$NON-NLS-1$
			} else {
				providerLabel.setText(item.getProvider());
			}
		}
	}

	/**
	 * True only when the item has an overview with a non-empty summary.
	 */
	protected boolean hasTooltip() {
		if (item != null) {
			if (item.getOverview() != null && item.getOverview().getSummary() != null
					&& item.getOverview().getSummary().length() > 0) {
				return true;
			} else {
				return false;
			}

		} else
			return false;
	}

	protected boolean maybeModifySelection(boolean selected) {
		return true;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (!isDisposed()) {
			// Events may arrive on any thread, so refresh is posted to the UI thread. Disposal is
			// checked again when the runnable runs, since the row may be disposed in between.
			getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!isDisposed()) {
						refresh();
					}
				}
			});
		}
	}

	@Override
	protected void refresh() {
		boolean installed = isItemInstalled(item);
		// The checkbox is shown only for an installed SDK, and it is disabled when that SDK is
		// also in a runtime configuration. This method never enables it again.
		selectedCheckBox.setVisible(installed);

		if (installed && isSDKConfigured(item)) {
			selectedCheckBox.setEnabled(false);
		}

		btnInstall.setEnabled(!installed);
		if (installed) {
			btnInstall.setText("Installed");
			btnInstall.setEnabled(false);
			// The two buttons swap layout data: the visible one gets the width hint, and the
			// hidden one gets hint 0,0 so it takes no space. createFrom copies the GridData, so
			// the buttons never share one object.
			GridDataFactory.createFrom((GridData) btnDetails.getLayoutData()).hint(PREFERED_BUTTONS_WIDTH, SWT.DEFAULT)
					.applyTo(btnEdit);
			btnEdit.setVisible(true);

			btnDetails.setVisible(false);
			GridDataFactory.createFrom((GridData) btnEdit.getLayoutData()).hint(0, 0).applyTo(btnDetails);
		} else {
			btnInstall.setText("Install");
			GridDataFactory.createFrom((GridData) btnDetails.getLayoutData()).hint(0, 0).applyTo(btnEdit);
			btnEdit.setVisible(false);

			btnDetails.setVisible(true);
			GridDataFactory.createFrom((GridData) btnEdit.getLayoutData()).hint(PREFERED_BUTTONS_WIDTH, SWT.DEFAULT)
					.applyTo(btnDetails);
		}
	}

	/**
	 * True when any runtime in the viewer's configuration has a device whose trimmed SDK name
	 * matches the item name, ignoring case. Any exception, such as a runtime without a device,
	 * gives false.
	 */
	private boolean isSDKConfigured(CatalogItem sdkItem) {
		try {

			String currentSdkName = item.getName().trim();
			MTJRuntimeList configurations = ((SdkCatalogViewer) viewer).getMTJRuntimeConfig();

			for (MTJRuntime mtjRuntime : configurations) {
				IDevice device = mtjRuntime.getDevice();

				if (device.getSDKName().trim().equalsIgnoreCase(currentSdkName)) {
					return true;
				}
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * False when the checkbox was never made or is already disposed, so callers may ask after the
	 * row is gone.
	 */
	public boolean isAddToConfiguration() {
		if (selectedCheckBox == null || selectedCheckBox.isDisposed()) {
			return false;
		} else {
			return selectedCheckBox.getSelection();
		}
	}

	private MTJRuntime findMTJRuntime() {
		MTJRuntimeList configurations = ((SdkCatalogViewer) viewer).getMTJRuntimeConfig();

		for (MTJRuntime mtjRuntime : configurations) {
			if (item.getName().equals(mtjRuntime.getDevice().getSDKName())) {
				return mtjRuntime;
			}
		}

		return null;
	}

	/**
	 * Unlike the installed check, this match is exact and case-sensitive. It returns the first
	 * matching device, or null when none matches or loading fails.
	 */
	private IDevice findDevice(String sdkName) {
		try {
			List<IDevice> devices = getDeviceRegistry().getAllDevices();

			for (IDevice device : devices) {
				if (device.getSDKName().equals(sdkName)) {
					return device;
				}
			}
		} catch (PersistenceException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * On the first call it takes the DeviceRegistry singleton and loads it. A load failure is
	 * printed, but the registry is still cached and returned, so later calls never load it again.
	 */
	public IDeviceRegistry getDeviceRegistry() {
		if (deviceRegistry == null) {
			deviceRegistry = DeviceRegistry.getInstance();

			try {
				deviceRegistry.load();
			} catch (PersistenceException e) {
				e.printStackTrace();
			}
		}

		return deviceRegistry;
	}

}

/*
 * Builds the asset sub-menu, showing only the entries the current user's roles and the default
 * store allow, and sends each choice to its screen. Typed searches, scanned barcodes and NFC
 * results all pass into getSearchResult. It asks the online mobile service on a background thread
 * and falls back to cached assets when that gives no response. Offline results are sorted by
 * proximity when location permission and a fix are available. assetsSortingAction keeps the
 * pending sort so onRequestPermissionsResult can continue it once the user answers the permission
 * prompt.
 */
package net.telvelin.forcelink.mobile.controller;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileStore;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.util.BarcodeField;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MenuEnum;
import net.telvelin.forcelink.mobile.util.PerformsPermissionBasedAction;
import net.telvelin.forcelink.service.rest.model.SearchResponse;

public class AssetSubMenuController extends AbstractMenuListController {

    private static final String TAG = "AssetSubMenuController";
    /**
     * Matches the permission result in onRequestPermissionsResult to the sorting action.
     */
    private final int ASSETS_SORT_LOCATION_REQUEST = 100;

    /**
     * onSubmit identifies the chosen entry by comparing it with these shared constants through
     * equals.
     */
    private static final MenuEnum searchAssets = new MenuEnum(0, "searchAssets", R.drawable.searchwos);
    private static final MenuEnum advancedAssetSearch = new MenuEnum(1, "advancedAssetSearch", R.drawable.advancedsearch);
    private static final MenuEnum moveStock = new MenuEnum(2, "moveStock", R.drawable.bluerightarrow);
    private static final MenuEnum createRootAsset = new MenuEnum(4, "createRootAsset", R.drawable.plus);
    private static final MenuEnum viewEquipmentInMyStore = new MenuEnum(5, "viewEquipmentInMyStore", R.drawable.viewequipmentinstock);
    private static final MenuEnum equipmentStockEnquiry = new MenuEnum(6, "equipmentStockEnquiry", R.drawable.viewequipmentinstock);
    private static final MenuEnum storeStockEnquiry = new MenuEnum(7, "storeStockEnquiry", R.drawable.viewequipmentinstock);
    private static final MenuEnum captureNewStock = new MenuEnum(8, "captureNewStock", R.drawable.capturenewstock);
    private static final MenuEnum stockTakes = new MenuEnum(9, "stockTakes", R.drawable.capturenewstock);

    /**
     * Replaced by each offline search in getSearchResult, and read by onRequestPermissionsResult
     * to continue or fall back after the location permission prompt.
     */
    private PerformsPermissionBasedAction assetsSortingAction;

    @Override
    public void initialize(Bundle savedInstanceState) {
        // Both search entries and the three enquiry entries are always added; the rest depend on
        // role checks against the current user.
        addMenu(searchAssets);
        addMenu(advancedAssetSearch);
        if (MobileUser.getCurrentUser().hasRole(48L)) {
            addMenu(moveStock);
        }

        if (MobileUser.getCurrentUser().hasRole(111L)) {
            addMenu(createRootAsset);
        }
        addMenu(viewEquipmentInMyStore);
        addMenu(equipmentStockEnquiry);
        addMenu(storeStockEnquiry);

        // Needs both the role and a default store; onSubmit checks the default store again and
        // shows an alert if it is null.
        if (MobileUser.getCurrentUser().hasRole(1644239056L) && MobileStore.getDefaultStore() != null) {
            addMenu(captureNewStock);
        }

        if (MobileUser.getCurrentUser().hasRole(122L)) {
            addMenu(stockTakes);
        }

        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle"));
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSubmit(Menu menu) {
        // Entries that need no data open their controller directly; the rest check a precondition
        // or start a search first.
        MenuEnum menuEnum = menu.getMenuEnum();
        if (menuEnum.equals(searchAssets)) {
            showSearchScreen();
        } else if (menuEnum.equals(advancedAssetSearch)) {
            startController(AdvancedAssetSearchController.class);
        } else if (menuEnum.equals(moveStock)) {
            startController(MoveAssetStockController.class);
        } else if (menuEnum.equals(createRootAsset)) {
            // The same asset form serves both root-asset creation and new-stock capture; only the
            // boolean extra (isNewRoot or isNewStock) differs.
            Intent intent = new Intent(this, AssetFormController.class);
            intent.putExtra("isNewRoot", true);
            startActivity(intent);
        } else if (menuEnum.equals(viewEquipmentInMyStore)) {
            // Store assets are fetched only when at least one store is assigned; otherwise the
            // user is told to contact an administrator.
            if (MobileAsset.getAllStores().size() > 0) {
                new GetStoreAssets().execute();
            } else {
                showAlert("You have no stores assigned to you. Please contact your administrator.");
            }
        } else if (menuEnum.equals(equipmentStockEnquiry)) {
            startController(EquipmentStockEnquiryController.class);
        } else if (menuEnum.equals(storeStockEnquiry)) {
            startController(StoreStockEnquiryController.class);
        } else if (menuEnum.equals(stockTakes)) {
            startController(StockTakesController.class);
        } else if (menuEnum.equals(captureNewStock)) {
            if (MobileStore.getDefaultStore() == null) {
                showAlert("There is no default store defined, please contact support");
            } else {
                Intent intent = new Intent(this, AssetFormController.class);
                intent.putExtra("isNewStock", true);
                startActivity(intent);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with data for request code 1330 is handled; its nfc_result goes
        // into the current barcode field and is searched exactly, like a single scanned barcode.
        if (data != null && resultCode == RESULT_OK && requestCode == 1330) {
            String result = data.getStringExtra("nfc_result");
            currentBarcodeField.setString(result);
            currentBarcodeField.setCount(1);
            getSearchResult(currentBarcodeField.getString(), true);
        }
    }

    /**
     * Function that either shows an alert for selecting the correct barcode, or if only one barcode exists
     * then it sets the value to the current field
     *
     * @param barcodes
     */
    @Override
    public void getDesiredBarcode(final String[] barcodes) {
        // One barcode is searched at once, several open a picker, and an empty array does nothing.
        if (barcodes.length == 1) {
            currentBarcodeField.setString(barcodes[0]);
            currentBarcodeField.setCount(1);
            getSearchResult(currentBarcodeField.getString(), true);
        } else if (barcodes.length > 1) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setTitle("Which barcode?");
            builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            builderSingle.setItems(barcodes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picked entry is searched exactly, with the field's count reset to 1 as
                    // for a single barcode.
                    currentBarcodeField.setString(barcodes[which]);
                    dialog.dismiss();
                    currentBarcodeField.setCount(1);
                    getSearchResult(currentBarcodeField.getString(), true);
                }
            });
            AlertDialog alert = builderSingle.create();
            alert.show();
        }
    }

    /**
     * The dialog's BarcodeField becomes currentBarcodeField, so later scan and NFC results write
     * into it and search exactly, while Submit searches the typed text non-exactly.
     */
    private void showSearchScreen() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Search on cached Assets");
        final BarcodeField field = new BarcodeField(this, "Enter Search Text", "", 50, 0);
        this.currentBarcodeField = field;
        // Tapping the field starts barcode selection rather than only accepting typed text.
        field.setOnClickListener(v -> barcodeFieldSelected(this));
        final int alertDialogPaddingInPX = (int) getResources().getDimension(R.dimen.alertDialogPadding);
        field.setPadding(alertDialogPaddingInPX, alertDialogPaddingInPX, 0, 0);
        field.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
        alertDialogBuilder.setView(field);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(Labels.get("SUBMIT"), (dialog, which) -> {
            final String searchText = field.getString();
            dialog.dismiss();
            getSearchResult(searchText, false);
        });
        AlertDialog dialog = alertDialogBuilder.create();
        // getWindow can return null; the exception is logged and the dialog is still shown, just
        // without the enter animation.
        try {
            final Window window = dialog.getWindow();
            final WindowManager.LayoutParams params = window.getAttributes();
            params.windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
        } catch (NullPointerException err) {
            Log.e(TAG, "showAlert: ", err);
        }
        dialog.show();
    }

    @Override
    public void onBarcodeSubmit(final String assetNumber) {
        // Typed asset numbers use a non-exact search, unlike scanner values, which search exactly.
        getSearchResult(assetNumber, false);
    }

    @Override
    public void setBarcodeString(int id, String value) {
        // The field id is ignored; every scanned value runs an exact search.
        getSearchResult(value, true);
    }

    @Override
    public void setBarcodeStringAndExit(int id, String value) {
        getSearchResult(value, true);
    }

    /**
     * Shows loading, then queries the service off the UI thread; a null response, from being
     * offline or from an exception, switches to the cached search. All UI work returns to the main
     * thread through runOnUiThread.
     */
    private void getSearchResult(final String searchText, boolean searchExact) {
        loading();
        new Thread(() -> {
            SearchResponse response = null;
            try {
                // When offline no request is made, so response stays null and the cached branch
                // runs.
                if (applicationManager.isOnline())
                    response = this.applicationManager.getMobileService().searchAssets(searchText, true, searchExact);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final SearchResponse fResponse = response;
            runOnUiThread(() -> {
                // Loading is cleared before either branch, so it ends even while the offline
                // branch waits on location.
                AssetSubMenuController.this.ready();
                final Intent intent = new Intent(AssetSubMenuController.this, AssetsWorkDocsController.class);
                if (fResponse == null) {
                    // Cached assets are searched with the same text and exactness flag as the
                    // online request.
                    List<MobileAsset> responseAssets = MobileAsset.search(searchText, false, searchExact);
                    // The results open once the assets are sorted, nearest first when the
                    // location is known.
                    final Runnable openResults = () -> {
                        intent.putExtra("title", getLabel("searchResultsTitleOffline", searchText));
                        // Ids are copied in the sorted order, so the results screen keeps it.
                        long[] array = new long[responseAssets.size()];
                        int index = 0;
                        for (final MobileAsset asset : responseAssets) {
                            array[index] = asset.getId();
                            index++;
                        }
                        intent.putExtra("assetIdsArray", (array));
                        intent.putExtra("fromWorkDocOptions", false);
                        startActivity(intent);
                    };
                    // The first action needs ACCESS_FINE_LOCATION and sorts by a current
                    // high-accuracy fix; the second runs when permission is unavailable. Both end
                    // in openResults, so the results open either way.
                    assetsSortingAction = performPermissionBasedAction(
                            () -> LocationServices.getFusedLocationProviderClient(this)
                                    .getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationTokenSource().getToken())
                                    .addOnCompleteListener(task -> {
                                        // A failed task or a null location leaves the list in
                                        // search order before it is opened.
                                        Location location = task.isSuccessful() ? task.getResult() : null;
                                        if (task.isSuccessful() && location != null) {
                                            MobileAsset.sort(responseAssets, location);
                                        }
                                        openResults.run();
                                    }),
                            () -> {
                                // Without permission the list still goes through MobileAsset.sort,
                                // with a newly built Location in place of a device fix.
                                MobileAsset.sort(responseAssets, new Location(""));
                                openResults.run();
                            },
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            ASSETS_SORT_LOCATION_REQUEST,
                            getString(R.string.search_or_sort_by_proximity_disabled),
                            getString(R.string.location_permission_required_for_searching_or_sorting)
                    );
                    // The returned action decides whether to prompt for permission; a prompt's
                    // answer reaches it through onRequestPermissionsResult.
                    assetsSortingAction.run();

                } else {
                    // The full online response is passed as an extra rather than as asset ids.
                    intent.putExtra("title", getLabel("searchResultsTitleOnline", searchText));
                    intent.putExtra("searchResults", fResponse);
                    intent.putExtra("fromWorkDocOptions", false);
                    startActivity(intent);
                }
            });
        }).start();
    }

    /**
     * Closing the scanner reopens the search dialog with a new field.
     */
    public void exitFromScan() {
        showSearchScreen();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array counts as a denial, and only the first result is checked;
        // other request codes are ignored.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (requestCode == ASSETS_SORT_LOCATION_REQUEST) {
                assetsSortingAction.permissionDenied();
            }
        } else {
            if (requestCode == ASSETS_SORT_LOCATION_REQUEST) {
                assetsSortingAction.permissionGranted();
            }
        }
    }

    /**
     * Fetches all store assets off the UI thread and then opens the equipment-in-stock screen;
     * doInBackground returns null on success or the exception's simple class name on failure.
     */
    private class GetStoreAssets extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            loading();
        }

        @Override
        protected String doInBackground(Void... args) {
            try {
                applicationManager.getMobileService().getAllStoreAssets();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return e.getClass().getSimpleName();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            ready();
            if (result != null) {
                // The exception's class name is used as the label key for the alert text.
                showAlert(Labels.get(result));
            } else {
                startController(EquipmentInStockController.class);
            }
        }
    }
}

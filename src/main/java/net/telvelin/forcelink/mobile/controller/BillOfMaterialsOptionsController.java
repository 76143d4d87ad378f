/*
 * Menu for one bill-of-materials group. initialize reads the group id extra and the application's
 * current work doc, then builds five fixed entries. onSubmit routes each entry to its screen,
 * passing the group id. The three material-adding entries share MaterialAdditionController, whose
 * static state is reset and then given the addition method before it starts.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsGroup;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.MenuEnum;

/**
 * Editing a work doc's bill of materials (extra id: the BOM group): view its lines, add a material
 * from the catalogue or found by code or description, or add a miscellaneous line.
 */
public class BillOfMaterialsOptionsController extends AbstractMenuListController {

    private static final String TAG = "BillOfMaterialsOptionsC";

    private static final MenuEnum
            viewBOM = new MenuEnum(0, "viewBOM", R.drawable.viewbillofmaterials),
            addFromCatalog = new MenuEnum(1, "addFromCatalog", R.drawable.addmaterial),
            addByCode = new MenuEnum(2, "addByCode", R.drawable.search),
            addByDescription = new MenuEnum(3, "addByDescription", R.drawable.search),
            addMiscItem = new MenuEnum(4, "addMiscItem", R.drawable.plus);

    /**
     * Kept from the extra so onSubmit can pass it on even when no group was found.
     */
    private long bomGroupId;

    @Override
    public void initialize(Bundle bundle) {
        bomGroupId = getIntent().getLongExtra("id", 0);
        MobileBillOfMaterialsGroup group = MobileBillOfMaterialsGroup.get(bomGroupId);
        MobileWorkDoc doc = MobileWorkDoc.get(applicationManager.currentDocType, applicationManager.currentWorkDocId);
        blueBlockTitle.setText(getLabel("title"));
        // The subtitle stays empty when no current work doc is cached.
        blueBlockSubtitle.setText(doc == null ? "" : MobileWorkDoc.getCurrentLongTitle() + " " + doc.getCode());
        // Reset before getItems so the count below is read after the reset, as the details screen
        // does.
        if (group != null) group.reset();
        // The item count is shown only when the group exists; otherwise null is passed.
        addMenu(viewBOM, new String[0], group == null ? null : "" + group.getItems().size());
        addMenu(addFromCatalog);
        addMenu(addByCode);
        addMenu(addByDescription);
        addMenu(addMiscItem);
    }

    @Override
    public void onSubmit(Menu menu) {
        MenuEnum selected = menu.getMenuEnum();
        if (selected.equals(viewBOM)) {
            startController(BillOfMaterialsDetailsController.class, bomGroupId, 0);
        } else if (selected.equals(addMiscItem)) {
            startController(MiscItemController.class, bomGroupId);
        } else {
            // Reset comes first, so the method set next is not cleared before the screen starts.
            MaterialAdditionController.reset();
            // Add by code and add by description pick their own methods; any other entry reaching
            // here, which is add from catalogue, uses the catalogue method.
            MaterialAdditionController.setBomAdditionMethod(selected.equals(addByCode) ? MaterialAdditionController.ADDITION_METHOD_CODE
                    : selected.equals(addByDescription) ? MaterialAdditionController.ADDITION_METHOD_DESCRIPTION
                    : MaterialAdditionController.ADDITION_METHOD_CATALOG);
            startController(MaterialAdditionController.class, bomGroupId);
        }
    }
}

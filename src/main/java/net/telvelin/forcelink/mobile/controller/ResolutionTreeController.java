/*
 * Walks the resolution codes level by level; parentId is the level shown and rootId is the level
 * that back cannot climb past. The start position is worked out once, behind the started flag, so
 * a later initialize keeps the level the user reached. showLevel lists the children of parentId
 * and sets the subtitle. onSubmit opens a code that has children, or saves a code without children
 * on the doc and finishes. Back climbs through parentOf.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileReferenceListSetting;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Drills down the resolution codes, from the work type's ROOT_RESOLUTION_CODE (or the top level),
 * or from the children of parentResolution. Picking a code without children sets it as the current
 * doc's resolution; when started for a status change (statusId) it returns NEW_STATUS_ID. Back goes
 * up one level.
 */
public class ResolutionTreeController extends AbstractListController {

    private static final String TAG = "ResolutionTreeController";

    private MobileWorkDoc doc;
    /**
     * 0 when the work type sets no root code or the code is not found; 0 means the top level.
     */
    private long rootId;
    private long parentId;
    private long statusId;
    /**
     * Guards the start position so that only the first initialize sets it.
     */
    private boolean started = false;

    @Override
    public void initialize(Bundle bundle) {
        doc = MobileWorkDoc.get(applicationManager.currentDocType, applicationManager.currentWorkDocId);
        statusId = getIntent().getLongExtra("statusId", 0);
        blueBlockTitle.setText(getLabel("title"));
        if (!started) {
            started = true;
            String rootCode = doc == null || doc.getType() == null ? null
                    : doc.getType().getSettingValue(MobileReferenceListSetting.Setting.ROOT_RESOLUTION_CODE);
            MobileReferenceList root = MobileStringUtils.isBlank(rootCode) ? null
                    : MobileReferenceList.getForFieldAndCode(MobileReferenceList.FIELD_RESOLUTION_CODE, rootCode);
            rootId = root == null ? 0 : root.getId();
            long start = getIntent().getLongExtra("parentResolution", 0);
            // A parentResolution extra above 0 wins over the configured root.
            parentId = start > 0 ? start : rootId;
            // a code without children (the doc's current resolution): show it among its siblings
            if (parentId != rootId && MobileReferenceList.getResolutionCodes(parentId).isEmpty()) parentId = parentOf(parentId);
        }
        showLevel();
    }

    /**
     * Falls back to rootId when the code is no longer found, so climbing always ends at the root.
     */
    private long parentOf(long id) {
        MobileReferenceList code = MobileReferenceList.get(id);
        return code == null ? rootId : code.getParentId();
    }

    private void showLevel() {
        List<MobileReferenceList> codes = MobileReferenceList.getResolutionCodes(parentId);
        MobileReferenceList parent = parentId == 0 ? null : MobileReferenceList.get(parentId);
        // Below the root the subtitle is the level's path. At the root it is the doc's current
        // resolution, or else the doc code.
        if (parent != null && parentId != rootId) blueBlockSubtitle.setText(parent.getStructureDesc());
        else if (doc != null && doc.getResolution() != null) blueBlockSubtitle.setText(getLabel("current", doc.getResolution().getStructureDesc()));
        else blueBlockSubtitle.setText(doc == null ? "" : doc.getCode());
        clearAll();
        setListObjects(codes);
    }

    @Override
    public void onSubmit(int index) {
        MobileReferenceList code = (MobileReferenceList) listObjects.get(index);
        // Codes with children open as the next level; only codes without children can be picked.
        if (!MobileReferenceList.getResolutionCodes(code.getId()).isEmpty()) {
            parentId = code.getId();
            showLevel();
            return;
        }
        // Without a current doc, picking a code has no effect.
        if (doc == null) return;
        doc.setResolution(code);
        doc.update();
        Intent data = new Intent();
        // statusId is 0 when the screen was not started for a status change; it is returned either
        // way.
        data.putExtra("NEW_STATUS_ID", statusId);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Climbs one level until the root or the top level is reached; from there back leaves the
        // screen.
        if (parentId != rootId && parentId != 0) {
            parentId = parentOf(parentId);
            showLevel();
        } else {
            super.onBackPressed();
        }
    }
}

/*
 * Wraps each entry of the group in an ItemRow or a GroupRow so that one list can show both kinds,
 * and onSubmit tells them apart by row type. An item opens the capture screen for that item and
 * its group. A group opens this same screen for the child, copying the current extras so that the
 * search carries down. The subtitle shows the outstanding count of the group's descendants, or the
 * search text when a search is active.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.Bundle;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.DescriptionCount;
import net.telvelin.forcelink.mobile.model.ListDisplayModel;
import net.telvelin.forcelink.mobile.model.MobileInspectionListGroup;
import net.telvelin.forcelink.mobile.model.MobileInspectionListItem;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Browses one inspection group: its items first (tap to capture one), then its child groups (tap
 * to open), filtered by searchString when given.
 */
public class EditInspectionListController extends AbstractListController {

    private static final String TAG = "EditInspectionListContr";

    /**
     * The extra must name an existing group, because initialize calls its methods directly.
     */
    MobileInspectionListGroup group;
    String searchString;

    @Override
    public void initialize(Bundle savedInstanceState) {
        group = MobileInspectionListGroup.get(getIntent().getLongExtra("inspectionGroupId", 0));
        searchString = getIntent().getStringExtra("searchString");
        // A blank search counts as no search, so searchString is null whenever nothing is being
        // searched.
        if (MobileStringUtils.isBlank(searchString)) searchString = null;
        debug("group=" + group + ",searchString=" + searchString);
        blueBlockTitle.setText(group.getAncestorDescriptions());
        blueBlockSubtitle.setText(searchString == null
                ? getLabel("subtitle", new String[]{"" + group.countDescendantOutstandingItems()})
                : getLabel("searchSubtitle", new String[]{searchString}));
        List<Object> rows = new ArrayList<>();
        // The same search narrows both items and groups; the rows keep the order the group returns
        // them in.
        for (Object o : group.getItemsAndChildGroups(searchString)) {
            rows.add(o instanceof MobileInspectionListItem ? new ItemRow((MobileInspectionListItem) o) : new GroupRow((MobileInspectionListGroup) o));
        }
        setListObjects(rows);
    }

    @Override
    public void onSubmit(int index) {
        // listObjects holds the wrapped rows in display order, so the index picks the row
        // directly.
        Object row = listObjects.get(index);
        if (row instanceof ItemRow) {
            MobileInspectionListItem item = ((ItemRow) row).item;
            Intent intent = new Intent(this, InspectionListItemController.class);
            intent.putExtra("inspectionItemId", item.getId());
            intent.putExtra("inspectionGroupId", item.getGroupId());
            intent.putExtra("captureOutstanding", false);
            startActivity(intent);
        } else if (row instanceof GroupRow) {
            MobileInspectionListGroup child = ((GroupRow) row).group;
            Intent intent = new Intent(this, EditInspectionListController.class);
            // All extras are copied before the group id is overridden, so searchString and any
            // other caller extras pass to the child unless removed below.
            intent.putExtras(getIntent());
            intent.putExtra("inspectionGroupId", child.getId());
            // A group listed for its own name shows all it holds; one listed for a matching item
            // keeps the search.
            if (searchString != null && StringUtils.containsIgnoreCase(child.getDescription(), searchString)) {
                intent.removeExtra("searchString");
            }
            startActivity(intent);
        }
    }

    /** An item: its description, then its captured value or "outstanding". */
    class ItemRow implements ListDisplayModel {
        final MobileInspectionListItem item;

        ItemRow(MobileInspectionListItem item) {
            this.item = item;
        }

        public String getCode() {
            return item.getDescription();
        }

        public String getDescription() {
            // A checked item shows its value and no status; an unchecked item shows no value and
            // the outstanding label as its status.
            return item.isChecked() ? item.getValueString() : null;
        }

        public String getSortCriteria() {
            return "";
        }

        public Object getStatus() {
            return item.isChecked() ? null : getLabel("outstanding");
        }

        public Object getType() {
            return null;
        }

        @Override
        public String toString() {
            return item.getDescription();
        }
    }

    /** A child group with the number of its outstanding items. */
    static class GroupRow implements DescriptionCount {
        final MobileInspectionListGroup group;

        GroupRow(MobileInspectionListGroup group) {
            this.group = group;
        }

        public String getDescription() {
            // Strips each non-greedy <...> span and trims, so "<b>Pumps</b> " shows as "Pumps"; a
            // null description shows as empty.
            return group.getDescription() == null ? "" : group.getDescription().replaceAll("<.*?>", "").trim();
        }

        public int getCount() {
            // The count is asked of the group on each call and not stored in the row.
            return group.countDescendantOutstandingItems();
        }

        @Override
        public String toString() {
            return getDescription();
        }
    }
}

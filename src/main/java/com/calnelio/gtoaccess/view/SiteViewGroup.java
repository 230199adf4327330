/*
 * Static helpers that refresh a cell view from its cell and choose the text of a connected cell.
 */
package com.calnelio.gtoaccess.view;

import com.calnelio.gtoaccess.model.Site;

/**
 * Keeps the site's cell views in step with their cells.
 */
public class SiteViewGroup {

    private SiteViewGroup() {
    }

    /** Takes the cell's state from its device's values again and redraws it. */
    public static void updateCellView(CellView cellView, Site site) {
        // The cell is updated before the redraw, so the view paints the recomputed state.
        cellView.getCellData().updateCell();
        cellView.updateVisualState();
    }

    /**
     * A connected cell shows its sub-device tag beside its device's main cell, and the device's
     * name when the main cell is hidden and it stands alone in the site list.
     */
    public static void updateConnectedCellViewText(Site site, CellData cell) {
        CellData main = site.getCellData(cell.getDeviceId());
        // Falls back to the sub-device tag when the device has no main cell, when the cell is the
        // main cell itself, or when the main cell is shown.
        cell.mText = main != null && main != cell && !main.mShow ? main.mText : cell.getSubDeviceTag();
    }
}

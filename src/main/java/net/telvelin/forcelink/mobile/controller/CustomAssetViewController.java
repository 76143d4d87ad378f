package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * A view of the asset of extra id laid out by the labels: row N is captioned labelN and shows
 * valueN with each ${property} of the asset filled in (e.g. ${hierarchy}, ${imageCount}).
 */
public class CustomAssetViewController extends AbstractDetailsController {

    private static final String TAG = "CustomAssetViewControll";
    private static final int MAX_ROWS = 20;

    @Override
    public void initialize(Bundle savedInstanceState) {
        MobileAsset asset = MobileAsset.get(getIntent().getLongExtra("id", 0));
        blueBlockTitle.setText(getLabel("title"));
        if (asset == null) {
            blueBlockSubtitle.setText("");
            showAlert(getLabel("assetNotFound"), null, (dialog, which) -> finish());
            return;
        }
        String subtitle = decodeELText(getLabel("subtitle"), asset);
        blueBlockSubtitle.setText(MobileStringUtils.isBlank(subtitle) ? asset.getListText() : subtitle);
        for (int i = 1; i <= MAX_ROWS; i++) {
            if (isLabelBlank("label" + i)) continue;
            addDetail(getLabel("label" + i), decodeELText(getLabel("value" + i), asset));
        }
    }
}

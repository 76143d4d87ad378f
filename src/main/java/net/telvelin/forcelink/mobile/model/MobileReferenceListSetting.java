/*
 * Holds one id/value setting attached to a reference-list entry, together with the enum of setting
 * ids the app knows about.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class MobileReferenceListSetting {
	
	/**
	 * Each constant carries the numeric id that MobileReferenceList.getSettingValue compares with
	 * getSettingId.
	 */
	public enum Setting {
		NOTE_TYPE_INTERNAL_NOTES(2698),
		NOTE_TYPE_INFORMATION_FROM_CUSTOMER(2694),
		NOTE_TYPE_INSTRUCTIONS_TO_FIELD(2695),
		NOTE_TYPE_FEEDBACK_FROM_FIELD(2696),
		NOTE_TYPE_INFORMATION_TO_CUSTOMER(2697),
		NOTE_TYPE_CUSTOMER_ACCEPTANCE_COMMENT(2699),
		NOTE_TYPE_FIELD_BARCODE(2700),
		WORK_ORDER_GEOMETRY_TYPE(471),
		WORK_REQUEST_GEOMETRY_TYPE(472),
		SHOW_CHILDREN_ON_MOBILE_LIST_SCREEN(650),
		NOTE_TYPE_MISSING_ASSET(2691),
		ROOT_RESOLUTION_CODE(1643816053),
		ALLOWED_CHILD_WORKORDER_TYPES(462),
		CREATE_CHILD_WO_BY_SCANNING_BARCODE(1649407650);
		
		private long id;
		
		private Setting(long id) {
			this.id = id;
		}

		public long getId() {
			return id;
		}
	}

	private long settingId;
	
	/**
	 * Kept as text; MobileReferenceList converts it to a boolean or an int when it is read.
	 */
	private String settingValue;

	public long getSettingId() {
		return settingId;
	}
	
	public void setSettingId(long settingId) {
		this.settingId = settingId;
	}
	
	public String getSettingValue() {
		return settingValue;
	}
	
	public void setSettingValue(String settingValue) {
		this.settingValue = settingValue;
	}

	@JsonIgnore
	public static boolean hasSettingId(long settingId) {
		for (Setting setting : Setting.values()) {
			if (setting.getId() == settingId) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Holds a server purchase order for Play billing, with a SKU, an item type and an optional
 * after-purchase link, and parses it from one JSON object.
 */
package app.billing;

import app.download.MediaItem;
import json.JsonReader;

public final class PurchaseOrder {
	public final String sku;
	public final MediaItem afterPurchaseLink;
	public final String itemType;

	/**
	 * Both sku and itemType are required, so a JSON order lacking either key makes parse throw
	 * IllegalArgumentException.
	 */
	public PurchaseOrder(String sku, String itemType, MediaItem afterPurchaseLink) {
		if (sku == null) {
			throw new IllegalArgumentException("sku must not be null");
		}
		if (itemType == null) {
			throw new IllegalArgumentException("itemType must not be null");
		}
		this.sku = sku;
		this.itemType = itemType;
		this.afterPurchaseLink = afterPurchaseLink;
	}

	public static final class PurchaseOrderParser {

		public static PurchaseOrder parse(JsonReader reader) {
			String sku = null;
			String itemType = null;
			MediaItem afterPurchaseLink = null;
			reader.beginObject();

			while(reader.hasNext()) {
				switch (reader.nextName()) {
					case "sku":
						sku = reader.nextString();
						continue;
					case "item_type":
						itemType = reader.nextString();
						continue;
					case "after_purchase_link":
						afterPurchaseLink = MediaItem.MediaItemParser.readJson(reader);
						continue;
					case "extra_data":
						// The extra_data value is consumed and dropped.
						app.AppHelpers.nextStringOrNull(reader);
						continue;
					default:
						// Known keys use continue and never reach skipValue; only this break leads
						// there.
						break;
				}
				// unknown keys are skipped
				reader.skipValue();
			}

			reader.endObject();
			return new PurchaseOrder(sku, itemType, afterPurchaseLink);
		}

	}
}

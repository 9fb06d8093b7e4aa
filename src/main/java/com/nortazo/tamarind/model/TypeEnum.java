/*
 * Four plain constants with no data: DOANH_NGHIEP, CA_NHAN, IMAGE and VIDEO.
 */
package com.nortazo.tamarind.model;

public enum TypeEnum {
    DOANH_NGHIEP, CA_NHAN, IMAGE, VIDEO;
}

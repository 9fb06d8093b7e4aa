/*
 * Fieldless marker class with an explicit empty public constructor and no data.
 */
package com.nortazo.tamarind.model.event;

public class OnLoadMoreDoneEvent {

    public OnLoadMoreDoneEvent() {
    }
}

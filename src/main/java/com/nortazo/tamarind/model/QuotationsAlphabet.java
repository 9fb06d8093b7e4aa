package com.nortazo.tamarind.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A letter of the quotations index.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class QuotationsAlphabet {

    private String id;

    private String name;
}

/* Stand-in for Readium's JSONable (readium-shared is not served): an object with a JSON form. */
package org.readium.r2.shared;

import org.json.JSONObject;

public interface JSONable {

    JSONObject toJSON();
}

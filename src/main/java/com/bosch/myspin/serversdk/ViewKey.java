/*
 * Map key wrapping a View with an optional type. Equality and hash use only the view, so two keys
 * for the same view match whatever their type.
 */
package com.bosch.myspin.serversdk;

import android.view.View;

import com.bosch.myspin.serversdk.service.client.Type;

import java.util.Objects;

public final class ViewKey {

    public final View view;
    public Type type;

    public ViewKey(final View view,
                   final Type type) {
        this.view = view;
        this.type = type;
    }

    /**
     * Leaves type null; such a key still equals a typed key for the same view.
     */
    public ViewKey(final View view) {
        this.view = view;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ViewKey) || o == null || getClass() != o.getClass()) {
            return false;
        }
        ViewKey tuple = (ViewKey) o;
        return Objects.equals(view, tuple.view);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(view);
    }
}

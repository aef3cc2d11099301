/*
 * Builds a dotted full name for an object by walking up its chain of parent references and
 * prefixing each parent's name, then writes the result back only when something was added.
 */
package org.jpedal.decode;

import org.jpedal.io.ObjectList;
import org.jpedal.model.objects.FormObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.ExceptionFormatter;

import java.util.HashSet;
import java.util.Set;

public class NameResolver {
    public int[] widths;
    public int[] heights;
    public int[] flags;

    /**
     * prefix the name of obj with the names of its parents, joined by '.'
     */
    public static void resolveFullName(PdfObject obj, ObjectList objList) {
       String name = obj.getTextValue(36);

        if (name == null) {
            return;
        }

        String fullRef = obj.getStringValue(1110793845);

        boolean hasChanged = false;

        final Set<String> visitedRefs = new HashSet<String>();

        // visitedRefs ends the walk when a reference repeats, so a cycle in the parent chain
        // cannot loop forever.
        while (fullRef != null && visitedRefs.add(fullRef)) {
            final FormObject parent = new FormObject(fullRef, false);

            objList.readObject(parent);

            String subName = parent.getTextValue(36);
            if (subName == null) {
                break;
            }

            // A parent is skipped only when both its name matches the name built so far and its
            // ref is the object's own ref, so an object listed as its own parent is not doubled.
            if (!name.equals(subName) || !fullRef.equals(obj.getObjectRef())) {
                name = subName+ '.'+ name;
                hasChanged = true;
            }

            fullRef = parent.getParentRef();
        }

        if (hasChanged) {
            obj.setTextValue(36, ExceptionFormatter.toBytes(name));
        }
    }
}

// Replaces ResearchStack's ActionItem (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone;

/** A page or menu entry of the main screen: id, title, icon and the fragment class it shows. */
public class ActionItem {
    private final int id;
    private final int title;
    private final int icon;
    private final Class<?> clazz;

    private ActionItem(ActionItemBuilder builder) {
        id = builder.id;
        title = builder.title;
        icon = builder.icon;
        clazz = builder.clazz;
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public static class ActionItemBuilder {
        private int id;
        private int title;
        private int icon;
        private Class<?> clazz;

        public ActionItemBuilder setId(int id) {
            this.id = id;
            return this;
        }

        public ActionItemBuilder setTitle(int title) {
            this.title = title;
            return this;
        }

        public ActionItemBuilder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public ActionItemBuilder setClass(Class<?> clazz) {
            this.clazz = clazz;
            return this;
        }

        public ActionItem build() {
            return new ActionItem(this);
        }
    }
}

package com.qualadex.android.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the asset models. Assets are built from a {@link Cursor} (each column fills the field of
 * the same name in camel case, so any projection works) or from JSON, and are parcelled as their
 * JSON text, so every subclass is {@link Parcelable} without code of its own.
 */
public abstract class BaseAsset implements Parcelable {

    /**
     * One column-to-field map per asset class, built once. Only fieldsOf reads or writes it, and
     * fieldsOf is synchronized.
     */
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new HashMap<>();

    protected int id;
    protected String type;
    protected boolean purchaseOrderFree;
    protected boolean purchaseOrderPremiumPurchased;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * True when the asset is part of the free content; the flag stored with the asset decides.
     */
    public boolean isPurchaseOrderFree(Context context) {
        return purchaseOrderFree;
    }

    public void setPurchaseOrderFree(boolean purchaseOrderFree) {
        this.purchaseOrderFree = purchaseOrderFree;
    }

    /**
     * True when the active user owns the premium purchase that unlocks the asset.
     */
    public boolean isPurchaseOrderPremiumPurchased() {
        return purchaseOrderPremiumPurchased;
    }

    public void setPurchaseOrderPremiumPurchased(boolean purchaseOrderPremiumPurchased) {
        this.purchaseOrderPremiumPurchased = purchaseOrderPremiumPurchased;
    }

    /**
     * Fills the fields named by the cursor's columns (snake case, e.g. parent_category_id fills
     * parentCategoryId); columns without a field and fields without a column are left alone.
     */
    protected final void readCursor(@NonNull Cursor cursor) {
        Map<String, Field> fields = fieldsOf(getClass());
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // Columns with no matching field are skipped, so extra columns from joins do no harm.
            Field field = fields.get(cursor.getColumnName(i));
            if (field == null) {
                continue;
            }
            Class<?> fieldType = field.getType();
            try {
                // For a NULL column, object fields are set to null. Primitive fields keep their
                // current value, such as a default 0 or false.
                if (cursor.isNull(i)) {
                    if (!fieldType.isPrimitive()) {
                        field.set(this, null);
                    }
                } else if (fieldType == int.class || fieldType == Integer.class) {
                    field.set(this, cursor.getInt(i));
                } else if (fieldType == long.class || fieldType == Long.class) {
                    field.set(this, cursor.getLong(i));
                } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                    // Booleans are stored as integers; any nonzero value is true.
                    field.set(this, cursor.getInt(i) != 0);
                } else if (fieldType == float.class) {
                    field.set(this, cursor.getFloat(i));
                } else if (fieldType == double.class) {
                    field.set(this, cursor.getDouble(i));
                } else if (fieldType == String.class) {
                    field.set(this, cursor.getString(i));
                }
            } catch (IllegalAccessException e) {
                // setAccessible was already called in fieldsOf, so this exception is unexpected.
                // It is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    private static synchronized Map<String, Field> fieldsOf(Class<?> assetClass) {
        Map<String, Field> fields = FIELDS.get(assetClass);
        if (fields == null) {
            fields = new HashMap<>();
            // Superclasses are walked as well, so id, type and the purchase flags also map to
            // columns. The subclass comes first, so its field wins over an inherited field that
            // has the same column name.
            for (Class<?> c = assetClass; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Static fields such as FIELDS and CREATOR are excluded.
                    if (!Modifier.isStatic(field.getModifiers()) && !fields.containsKey(columnName(field.getName()))) {
                        field.setAccessible(true);
                        fields.put(columnName(field.getName()), field);
                    }
                }
            }
            FIELDS.put(assetClass, fields);
        }
        return fields;
    }

    private static String columnName(String fieldName) {
        // Worked examples: parentCategoryId becomes parent_category_id, and userID becomes
        // user_id.
        return fieldName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    @NonNull
    @Override
    public String toString() {
        // This includes the whole JSON of the asset, which can be long for assets that hold lists.
        return getClass().getSimpleName() + "{id=" + id + ", json=" + AssetFactory.GSON.toJson(this) + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The class name goes first, so CREATOR can rebuild the concrete subclass. The order of
        // class name, JSON and extras must match createFromParcel.
        dest.writeString(getClass().getName());
        dest.writeString(AssetFactory.GSON.toJson(this));
        writeExtraToParcel(dest);
    }

    /**
     * Writes what JSON cannot carry (e.g. a Bundle); read back by {@link #readExtraFromParcel}.
     */
    protected void writeExtraToParcel(@NonNull Parcel dest) {
    }

    protected void readExtraFromParcel(@NonNull Parcel source) {
    }

    /**
     * Found by every subclass through Class.getField, so one creator serves all assets.
     */
    public static final Parcelable.ClassLoaderCreator<BaseAsset> CREATOR = new Parcelable.ClassLoaderCreator<BaseAsset>() {
        @Override
        public BaseAsset createFromParcel(Parcel source, ClassLoader loader) {
            try {
                Class<?> assetClass = Class.forName(source.readString(), true,
                        loader != null ? loader : BaseAsset.class.getClassLoader());
                BaseAsset asset = (BaseAsset) AssetFactory.GSON.fromJson(source.readString(), assetClass);
                asset.readExtraFromParcel(source);
                return asset;
            } catch (ClassNotFoundException e) {
                // An unknown class name in the parcel fails loudly instead of returning null.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public BaseAsset createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public BaseAsset[] newArray(int size) {
            return new BaseAsset[size];
        }
    };
}

// Stand-in for the platform type kd.bos.dataentity.entity.DynamicObject: a data row of an entity, entry or multi-select item.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.LazyRef;

/**
 * 动态对象。
 * <ul>
 * <li>值按属性名保存，set 原样保存；字面量键（如查询结果中的 "org.id"）优先于路径导航。</li>
 * <li>带点的路径沿引用导航（可多级）；引用的值可以是 DynamicObject，也可以只是 id（Long）：
 * 此时 "ref.id" 给出该 id，继续往下导航时按字段元数据从存储中读取被引用的行。</li>
 * <li>值或路径不存在时给零值：getLong 0，getInt 0，getString null，getDate null，getBoolean false。</li>
 * <li>从存储中读取的对象，其引用在第一次访问时才加载。</li>
 * </ul>
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type != null && type.getProperty(name) != null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * @return 原始值：引用为 DynamicObject 或 id，多语言为 ILocaleString，多选基础资料为
     * MulBasedataDynamicObjectCollection，分录为 DynamicObjectCollection
     */
    public Object get(String name) {
        return resolve(name, true);
    }

    public long getLong(String name) {
        return toLong(resolve(name, false));
    }

    public int getInt(String name) {
        return (int) toLong(resolve(name, false));
    }

    public String getString(String name) {
        Object value = resolve(name, false);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof LazyRef) {
            return String.valueOf(((LazyRef) value).getId());
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        return value.toString();
    }

    public Date getDate(String name) {
        Object value = resolve(name, false);
        return value instanceof Date ? (Date) value : null;
    }

    public boolean getBoolean(String name) {
        Object value = resolve(name, false);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        return false;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = resolve(name, true);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        if (value instanceof String) {
            return new LocaleString((String) value);
        }
        return new LocaleString();
    }

    /**
     * @return 引用的对象；引用只有 id 时从存储中读取；未设置时为 null
     */
    public DynamicObject getDynamicObject(String name) {
        return refObject(name);
    }

    /**
     * @return 分录或多选基础资料的集合，未设置时为空集合
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = resolve(name, true);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new DynamicObjectCollection();
    }

    /**
     * Value at a path: a literal key first, then navigation through references. With
     * {@code materialize} false a lazily loaded reference at the end of the path is returned as
     * the {@link LazyRef} itself (its id is all a scalar read needs).
     */
    private Object resolve(String path, boolean materialize) {
        int dot = path.indexOf('.');
        if (values.containsKey(path) || dot < 0) {
            return materialize ? raw(path) : rawNoLoad(path);
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object headValue = values.get(head);
        if ("id".equals(rest)) {
            if (headValue instanceof LazyRef) {
                return ((LazyRef) headValue).getId();
            }
            if (headValue instanceof Number) {
                return ((Number) headValue).longValue();
            }
        }
        DynamicObject ref = refObject(head);
        return ref == null ? null : ref.resolve(rest, materialize);
    }

    private Object rawNoLoad(String name) {
        Object value = values.get(name);
        return value instanceof LazyRef ? value : raw(name);
    }

    /**
     * The stored value; a lazily loaded reference is loaded and kept, an unset entry or
     * multi-select field gets an empty collection.
     */
    private Object raw(String name) {
        Object value = values.get(name);
        if (value instanceof LazyRef) {
            value = ((LazyRef) value).load();
            values.put(name, value);
        } else if (value == null && !values.containsKey(name)) {
            IDataEntityProperty prop = property(name);
            if (prop instanceof EntryProp) {
                value = new DynamicObjectCollection();
                values.put(name, value);
            } else if (prop instanceof MulBasedataProp) {
                value = new MulBasedataDynamicObjectCollection();
                values.put(name, value);
            }
        }
        return value;
    }

    /**
     * The referenced object of a field: the stored object, or for a bare id the row read from the
     * referenced entity named by the field's metadata.
     */
    private DynamicObject refObject(String name) {
        Object value = raw(name);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Number) {
            long id = ((Number) value).longValue();
            IDataEntityProperty prop = property(name);
            if (id != 0 && prop instanceof BasedataProp) {
                return new LazyRef(((BasedataProp) prop).getBaseEntityId(), id).load();
            }
        }
        return null;
    }

    private IDataEntityProperty property(String name) {
        return type == null ? null : type.getProperty(name);
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof LazyRef) {
            return ((LazyRef) value).getId();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (!text.isEmpty()) {
                try {
                    return new BigDecimal(text).longValue();
                } catch (NumberFormatException e) {
                    return 0L;
                }
            }
        }
        return 0L;
    }
}

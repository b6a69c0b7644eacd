/*
 * Indexes service methods named in classpath resource files and answers two queries about their
 * annotations. The constructor reads every resource called RESOURCE_NAME that the context class
 * loader can see. Each is a JSON object of string lists: the services list names classes and the
 * methods list names the methods to keep. findMethods filters the cached methods by annotation
 * values and a name fragment. findAnnotations resolves one service or method through BaseFilter
 * and reports its annotation values, splitting Input and Output entries into name, type and
 * description.
 */
package com.base.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.base.annotation.Author;
import com.base.annotation.ClientType;
import com.base.annotation.Desc;
import com.base.annotation.Example;
import com.base.annotation.IO;
import com.base.annotation.Input;
import com.base.annotation.Location;
import com.base.annotation.Output;
import com.base.annotation.ServiceDesc;
import com.base.annotation.UpdateTime;
import com.base.annotation.Version;
import com.base.utils.ParaMap;
import com.base.utils.StreamUtils;
import com.base.web.filter.BaseFilter;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class AnnotationsService extends BaseService {

    private static final byte[] EMPTY = {};

    private static final byte[] TYPE_KEY = {116, 121, 112, 101};

    private static final byte[] FIELD_SEPARATOR = {58};

    private static final byte[] ANNOTATION_LIST_KEY = {97, 110, 110, 111, 116, 97, 116, 105, 111, 110, 76, 105, 115, 116};

    private static final byte[] MESSAGE_SUFFIX = {32, -26, -96, -68, -27, -68, -113, -28, -72, -115, -26, -83, -93, -25, -95, -82, 46};

    private static final byte[] MESSAGE_MIDDLE = {32, -26, -77, -88, -24, -89, -93, -17, -68, -102};

    private static final byte[] NAME_JOINER = {95};

    private static final byte[] METHOD_KEY = {109, 101, 116, 104, 111, 100};

    private static final byte[] SERVICE_KEY = {115, 101, 114, 118, 105, 99, 101};

    private static final byte[] MODULE_KEY = {109, 111, 100, 117, 108, 101};

    private static final byte[] METHOD_NAME_KEY = {109, 101, 116, 104, 111, 100, 78, 97, 109, 101};

    private static final byte[] CLASS_NAME_KEY = {99, 108, 97, 115, 115, 78, 97, 109, 101};

    private static final byte[] MODULE_NAME_KEY = {109, 111, 100, 117, 108, 101, 78, 97, 109, 101};

    private static final byte[] VALUE_METHOD = {118, 97, 108, 117, 101};

    private static final byte[] METHODS_LIST_KEY = {109, 101, 116, 104, 111, 100, 115, 76, 105, 115, 116};

    private static final byte[] CLASS_KEY = {99, 108, 97, 115, 115};

    private static final byte[] NAME_KEY = {110, 97, 109, 101};

    private static final byte[] METHOD_NAME_PARAM_KEY = {109, 110, 97, 109, 101};

    private static final byte[] LOC_KEY = {108, 111, 99};

    private static final byte[] DESC_KEY = {100, 101, 115, 99};

    private static final byte[] OUTPUT_KEY = {111, 117, 116, 112, 117, 116};

    private static final byte[] INPUT_KEY = {105, 110, 112, 117, 116};

    private static final byte[] ANY_CLIENT = {65, 76, 76};

    private static final byte[] CLIENT_KEY = {99, 108, 105, 101, 110, 116};

    private static final byte[] AUTHOR_KEY = {97, 117, 116, 104, 111, 114};

    private static final byte[] PACKAGE_SEPARATOR = {46};

    private static final byte[] SERVICE_SUFFIX = {83, 101, 114, 118, 105, 99, 101};

    private static final byte[] METHODS_KEY = {109, 101, 116, 104, 111, 100, 115};

    private static final byte[] SERVICES_KEY = {115, 101, 114, 118, 105, 99, 101, 115};

    private static final byte[] RESOURCE_NAME = {97, 110, 110, 111, 116, 97, 116, 105, 111, 110, 73, 110, 102, 111, 46, 116, 120, 116};

    /**
     * Filled only during construction and only read afterwards.
     */
    private ArrayList<Method> methods = new ArrayList<Method>();

    /**
     * A loading failure is printed and rethrown, so no instance exists when the index cannot be
     * built.
     */
    public AnnotationsService() throws Exception {
        super();
        try {
            loadMethods();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void loadMethods() throws Exception {
        ClassLoader cls = Thread.currentThread().getContextClassLoader();
        // getResources returns one URL for every classpath location holding a resource of this
        // name, so several jars can each add services.
        Enumeration<URL> em = cls.getResources(new String(RESOURCE_NAME));
        while (em.hasMoreElements()) {
            InputStream in = null;
            try {
                in = em.nextElement().openStream();
                loadFromStream(in);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // loadFromStream also closes the stream. Closing it here covers the case where it
                // throws before reaching its own close.
                if (in != null)
                    in.close();
            }
        }
    }

    private void loadFromStream(InputStream in) throws Exception {
        String json = StreamUtils.InputStreamToString(in);
        // The TypeReference fixes the expected shape: every top-level value must be an array of
        // strings.
        HashMap<String, ArrayList<String>> map = JSON.parseObject(json, new TypeReference<HashMap<String, ArrayList<String>>>() {
        }, new Feature[0]);
        in.close();
        ArrayList<String> serviceList = map.get(new String(SERVICES_KEY));
        ArrayList<String> methodsList = map.get(new String(METHODS_KEY));
        // Only names ending with SERVICE_SUFFIX and containing PACKAGE_SEPARATOR are loaded; other
        // names are skipped without notice. Class.forName throws for a class it cannot find, which
        // aborts the whole load.
        for (String service : serviceList) {
            if (service.endsWith(new String(SERVICE_SUFFIX)) && service.contains(new String(PACKAGE_SEPARATOR))) {
                Class<?> clz = Class.forName(service);
                // getMethods returns public methods, including inherited ones. A listed name
                // therefore adds every overload and every inherited method of that name from each
                // accepted class.
                Method[] ms = clz.getMethods();
                for (Method m : ms) {
                    String mName = m.getName();
                    if (methodsList.contains(mName)) {
                        methods.add(m);
                    }
                }
            }
        }
    }

    public ParaMap findMethods(ParaMap paraMap) throws Exception {
        // clses and values are built in the same order, so index i pairs a parameter with its
        // annotation: author with Author, client with ClientType, input with Input, output with
        // Output, desc with Desc and loc with Location.
        Class[] clses = {Author.class, ClientType.class, Input.class, Output.class, Desc.class, Location.class};
        ArrayList<String> values = new ArrayList<String>();
        String author = paraMap.getString(new String(AUTHOR_KEY));
        values.add(author);
        String client = paraMap.getString(new String(CLIENT_KEY));
        // ANY_CLIENT, in any letter case, is turned into null, so it applies no client filter.
        if (client != null && client.toUpperCase().equals(new String(ANY_CLIENT))) {
            client = null;
        }
        values.add(client);
        String input = paraMap.getString(new String(INPUT_KEY));
        values.add(input);
        String output = paraMap.getString(new String(OUTPUT_KEY));
        values.add(output);
        String desc = paraMap.getString(new String(DESC_KEY));
        values.add(desc);
        String loc = paraMap.getString(new String(LOC_KEY));
        values.add(loc);
        ArrayList<Method> list = new ArrayList<Method>();
        list.addAll(methods);
        // Each non-empty value narrows the previous result, so the filters combine as AND. For
        // example, with author and desc given, the list is first cut to methods whose Author
        // matches, and that result is then cut by Desc.
        for (int i = 0; i < values.size(); i++) {
            if (StringUtils.isNotEmpty(values.get(i))) {
                ArrayList<Method> temp = matchAnnotation(list, clses[i], values.get(i));
                list.clear();
                list.addAll(temp);
            }
        }
        // Optional case-insensitive fragment of the method name, applied after the annotation
        // filters.
        String mname = paraMap.getString(new String(METHOD_NAME_PARAM_KEY));
        ArrayList<ParaMap> returnList = new ArrayList<ParaMap>();
        for (Method method : list) {
            if (!StringUtils.isEmpty(mname)) {
                String methodName = method.getName();
                if (!methodName.toLowerCase().contains(mname.toLowerCase())) {
                    continue;
                }
            }
            // Each surviving method is reported only as its name and declaring class, so overloads
            // produce identical entries.
            ParaMap info = new ParaMap();
            info.put(new String(NAME_KEY), method.getName());
            info.put(new String(CLASS_KEY), method.getDeclaringClass().getName());
            returnList.add(info);
        }
        ParaMap modelReturn = new ParaMap();
        modelReturn.put(new String(METHODS_LIST_KEY), returnList);
        return modelReturn;
    }

    /**
     * Keeps the methods whose annotation of type clz matches value. Author and Location fall back
     * to the declaring class's annotation when the method has none; other types must be on the
     * method itself. Methods with no such annotation are dropped. The annotation value is read by
     * reflectively calling the member named by VALUE_METHOD, so every type in clses must declare
     * that member.
     */
    private ArrayList<Method> matchAnnotation(ArrayList<Method> methods, Class clz, String value) throws Exception {
        ArrayList<Method> tempList = new ArrayList<Method>();
        for (Method method : methods) {
            Annotation a = null;
            Class declaringClass = method.getDeclaringClass();
            if (method.isAnnotationPresent(clz)) {
                a = method.getAnnotation(clz);
            } else if (clz == Author.class && declaringClass.isAnnotationPresent(clz)) {
                a = declaringClass.getAnnotation(clz);
            } else if (clz == Location.class && declaringClass.isAnnotationPresent(clz)) {
                a = declaringClass.getAnnotation(clz);
            } else {
                continue;
            }
            Method mValue = clz.getMethod(new String(VALUE_METHOD));
            Object iValue = mValue.invoke(a);
            if (matchValue(value, iValue)) {
                tempList.add(method);
            }
        }
        return tempList;
    }

    /**
     * With METHOD_NAME_KEY set, the element examined is the method BaseFilter.getMethod resolves
     * from module, service and method. Otherwise it is the runtime class of the instance
     * BaseFilter.getServiceInstance returns, and a different set of annotation types is checked.
     * Each annotation present becomes a map of its simple type name and its converted value;
     * absent types are skipped.
     */
    public ParaMap findAnnotations(ParaMap paraMap) throws Exception {
        String moduleName = paraMap.getString(new String(MODULE_NAME_KEY));
        String className = paraMap.getString(new String(CLASS_NAME_KEY));
        String methodName = paraMap.getString(new String(METHOD_NAME_KEY));
        ParaMap filter = new ParaMap();
        filter.put(new String(MODULE_KEY), moduleName);
        filter.put(new String(SERVICE_KEY), className);
        AnnotatedElement ae = null;
        Class[] clses = null;
        if (StringUtils.isNotEmpty(methodName)) {
            filter.put(new String(METHOD_KEY), methodName);
            ae = BaseFilter.getMethod(filter);
            clses = new Class[]{Author.class, ClientType.class, Input.class, Output.class, Desc.class, Example.class};
        } else {
            ae = BaseFilter.getServiceInstance(filter).getClass();
            clses = new Class[]{Author.class, Version.class, UpdateTime.class, ServiceDesc.class};
        }
        ArrayList<ParaMap> aResults = new ArrayList<ParaMap>();
        for (Class<? extends Annotation> clz : clses) {
            if (ae.isAnnotationPresent(clz)) {
                ParaMap info = new ParaMap();
                Annotation a = ae.getAnnotation(clz);
                Method mValue = clz.getMethod(new String(VALUE_METHOD));
                info.put(new String(NAME_KEY), clz.getSimpleName());
                Object iValue = mValue.invoke(a);
                try {
                    Object str = convertValue(clz, iValue);
                    info.put(new String(VALUE_METHOD), str);
                    aResults.add(info);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(moduleName + new String(NAME_JOINER) + className + new String(NAME_JOINER) + methodName + new String(MESSAGE_MIDDLE) + clz + new String(MESSAGE_SUFFIX));
                }
            }
        }
        ParaMap modelReturn = new ParaMap();
        modelReturn.put(new String(ANNOTATION_LIST_KEY), aResults);
        return modelReturn;
    }

    /**
     * Turns an annotation value into a list. An IO array gives one map per entry holding its input
     * and output, any other object array gives String.valueOf of each element, and a single value
     * becomes a one-item list.
     */
    private ArrayList toList(Object values) throws Exception {
        ArrayList list = new ArrayList();
        // The IO check must come first, because an IO array is also an Object[] and would
        // otherwise be turned into strings.
        if (values instanceof IO[]) {
            IO[] _value = (IO[]) values;
            for (IO vi : _value) {
                ParaMap vip = new ParaMap();
                vip.put(new String(INPUT_KEY), vi.inPut());
                vip.put(new String(OUTPUT_KEY), vi.outPut());
                list.add(vip);
            }
        } else if (values instanceof Object[]) {
            Object[] _value = (Object[]) values;
            for (Object s : _value) {
                list.add(String.valueOf(s));
            }
        } else {
            list.add(values);
        }
        return list;
    }

    /**
     * Case-insensitive substring test against the list's toString, so a match can span elements
     * and list punctuation. For example, the value "a, b" matches the list [a, b], whose text is
     * "[a, b]".
     */
    private boolean matchValue(String value, Object values) throws Exception {
        ArrayList list = toList(values);
        if (value != null) {
            value = value.toLowerCase();
        }
        return list.toString().toLowerCase().contains(value);
    }

    /**
     * For Input and Output, each entry is split on FIELD_SEPARATOR into name, type and
     * description, and fewer than three parts throws IllegalArgumentException. Parts after the
     * second are joined without the separator: an entry with parts N, T, x, y gives name N, type T
     * and description xy. Other annotation types return the plain list.
     */
    private Object convertValue(Class<? extends Annotation> clz, Object values) throws Exception {
        ArrayList list = toList(values);
        if (clz == Input.class || clz == Output.class) {
            ArrayList outList = new ArrayList();
            for (Object value : list) {
                String s = value.toString();
                ParaMap item = new ParaMap();
                String[] ss = s.split(new String(FIELD_SEPARATOR));
                if (ss.length < 3) {
                    throw new IllegalArgumentException();
                }
                item.put(new String(NAME_KEY), ss[0]);
                item.put(new String(TYPE_KEY), ss[1]);
                String desc = new String(EMPTY);
                for (int j = 2; j < ss.length; j++) {
                    desc += ss[j];
                }
                item.put(new String(DESC_KEY), desc);
                outList.add(item);
            }
            return outList;
        } else {
            return list;
        }

    }

    public ParaMap callMethod(ParaMap paraMap) {
        return paraMap;
    }
}

/*
 * Turns ksoap2 replies into instances of a given bean class by calling its public setter methods
 * through reflection. reflect accepts one SoapObject or a Vector of them and passes each to
 * soapObjToObj. soapObjToObj requires the SoapObject's name to equal the class's simple name,
 * creates the bean with its no-argument constructor and builds a setter name from each property.
 * BaseTypeRef then converts the property text to the setter's String or primitive parameter. A
 * bean that matched no property is left out of the result.
 */
package com.jalmeTra;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * 动态获取bean对象，并赋予参数值；<br>
 * 仅支持基本数据类型及String属性；<br>
 * <br>
 * 要求：<br>
 * 1. 需要将服务器返回的soapObject的名称与目标对象名称相同；<br>
 * 2. 服务器返回的属性名称必须与目标对象中对应set方法的属性名称保持一致；
 */
public class ReflectSoapObject {

	/**
	 * Only static methods are used, so no instances are created.
	 */
	private ReflectSoapObject() {
	}

	/**
	 * BasicTypes and ObjectTypes are parallel arrays: the primitive at index j pairs with the
	 * wrapper at the same index, so "double" at index 3 maps to "Double".
	 */
	private static String[] BasicTypes = { "int", "boolean", "char", "double",
			"float", "byte", "long", "short" };
	private static String[] ObjectTypes = { "Integer", "Boolean", "Character",
			"Double", "Float", "Byte", "Long", "Short" };

	/**
	 * Returns null for null input and an empty list for any other class. The class name is
	 * compared exactly, so subclasses of SoapObject or Vector are not recognised.
	 */
	public static List<Object> reflect(Class<?> className, Object object)
			throws Exception {
		// 如果为空，则不反射任何东西；
		if (object == null) {
			return null;
		}
		ArrayList<Object> list = new ArrayList<Object>();
		// 如果是SoapObject，按照标准对象反射生成；
		if (object.getClass().getName()
				.equals("org.ksoap2.serialization.SoapObject")) {
			SoapObject soapObj = (SoapObject) object;
			// An exception from soapObjToObj is not caught here, so one mismatched element in a
			// Vector aborts the whole call.
			soapObjToObj(className, soapObj, list);
		}
		// 如果是向量，一个一个的反射生成对象；
		if (object.getClass().getName().equals("java.util.Vector")) {
			@SuppressWarnings("unchecked")
			Vector<SoapObject> Vresult = (Vector<SoapObject>) object;
			for (SoapObject soapObj : Vresult) {
				if (soapObj == null)
					continue;
				soapObjToObj(className, soapObj, list);
			}
		}
		return list;

	}

	private static void soapObjToObj(Class<?> className, SoapObject soapObj,
			List<Object> list) throws Exception {
		// The name is compared with the simple name, so a class named User needs a SoapObject
		// named "User".
		String soapObjectName = soapObj.getName();
		if (soapObjectName == null
				|| !soapObjectName.equals(className.getSimpleName())) {
			throw new Exception("服务器返回的数据无法与目标类型相一致！");
		}
		// One PropertyInfo is reused, and getPropertyInfo overwrites it on each pass.
		PropertyInfo pInfo = new PropertyInfo();
		Method[] beanMethods = className.getMethods();
		// 通过class.newInstance直接创建新的对象；
		Object beanObject = className.newInstance();
		// Becomes true at the first matching setter name and stays true for the rest of the
		// object.
		boolean flag = false;
		for (int i = 0; i < soapObj.getPropertyCount(); i++) {
			String paramType = null;
			soapObj.getPropertyInfo(i, pInfo);
			// The property "userName" becomes "setUserName". The English locale keeps the
			// upper-casing independent of the device language.
			String methodName = pInfo.getName();
			methodName = "set"
					+ methodName.substring(0, 1).toUpperCase(Locale.ENGLISH)
					+ methodName.substring(1);
			// 获得方法信息；
			for (Method method : beanMethods) {
				// Every public method with this name is called, including overloads. An overload
				// whose first parameter is neither String nor a primitive makes BaseTypeRef throw.
				if (method.getName().equals(methodName)) {
					flag = true;
					// 获得数据类型，转化后反射赋值；
					paramType = BaseTypeRef(method, pInfo.getValue().toString(),
							beanObject);
				}
			}
			// 如果找不到set方法，记录警告；
			if (paramType == null) {
				// A missing setter only logs a warning, and the property is skipped.
				Log.w(ReflectSoapObject.class.getCanonicalName(),
						"Can't find the set method: " + methodName + " from "
								+ className.getName());
			}
		}
		// 如果没有任何属性匹配，记录警告，不加入结果；
		if (!flag) {
			// A dropped bean makes the returned list shorter than the Vector.
			Log.w(ReflectSoapObject.class.getCanonicalName(), "目标类型"
					+ className.getName() + "中没有任何属性与返回数据属性匹配");
		} else {
			// 否则返回这个属性对象；
			list.add(beanObject);
		}
	}

	/**
	 * 通过set方法的参数类型注入属性值：<br>
	 * 1. 参数为String时直接注入；<br>
	 * 2. 参数为基本数据类型时，通过对应包装类的valueOf(String)转换后注入；<br>
	 * 3. 其他类型抛出异常；<br>
	 * 返回实际注入所用的类型名
	 */
	private static String BaseTypeRef(Method method, String value, Object beanObj)
			throws Exception {
		// Only the first parameter's type is examined.
		Class[] parameterTypes = method.getParameterTypes();
		Class<?> parameterTypebase = parameterTypes[0];
		if (parameterTypebase.getName().equals("java.lang.String")) {
			// 递送参数：
			method.invoke(beanObj, value);
			return "java.lang.String";
		}
		String baseObj = null;
		for (int j = 0; j < BasicTypes.length; j++) {
			if (parameterTypebase.getName().equals(BasicTypes[j])) {
				baseObj = ObjectTypes[j];
			}
		}
		// 如果在基础类型表中查到了
		if (baseObj != null) {
			// For an int parameter: "int" maps to "Integer", then Integer.valueOf("42") is called,
			// and Method.invoke unboxes the Integer into the int parameter.
			Class<?> parameterTypeObj = Class.forName("java.lang."
					+ baseObj);
			// Character只有valueOf(char)，取字符串的第一个字符
			boolean isChar = baseObj.equals("Character");
			Method parameterTypeMethod = parameterTypeObj.getMethod(
					"valueOf", isChar ? char.class : String.class);
			Object parameterTypeValue = parameterTypeMethod.invoke(null,
					isChar ? (Object) value.charAt(0) : value);
			// 递送参数：
			method.invoke(beanObj, parameterTypeValue);
			return "java.lang." + baseObj;
		}
		// Reached for any other type, including a boxed parameter such as java.lang.Integer,
		// because only primitive names are in BasicTypes.
		throw new Exception("无法匹配参数类型，仅支持基础数据类型和String类型");
	}
}

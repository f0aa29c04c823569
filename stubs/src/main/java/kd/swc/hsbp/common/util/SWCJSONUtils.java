// Stand-in of the platform's SWCJSONUtils: hands on to fastjson.
package kd.swc.hsbp.common.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class SWCJSONUtils {
    public static Object map2Bean(Map<String, Object> map, Class<?> clazz) {
        return JSON.parseObject(JSON.toJSONString(map), clazz);
    }

    public static Map<String, Object> convertObjectToMap(Object object) {
        return JSON.parseObject(JSON.toJSONString(object));
    }
}

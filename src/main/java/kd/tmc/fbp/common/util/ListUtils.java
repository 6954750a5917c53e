package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * Cuts the list into consecutive pieces of at most size elements.
     */
    public static <T> List<List<T>> splitList(List<T> list, long size) {
        List<List<T>> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            result.add(new ArrayList<>(list.subList(i, (int) Math.min(list.size(), i + size))));
        }
        return result;
    }
}

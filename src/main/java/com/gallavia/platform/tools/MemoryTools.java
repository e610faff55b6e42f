package com.gallavia.platform.tools;

import com.gallavia.platform.Log;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MemoryTools
{
    public static void checkMemory()
    {
        //使用Java Runtime来检测App可以访问到的内存。
        //调用Runtime.getRuntime()来获得Runtime对象。
        long max_heap_size = Runtime.getRuntime().maxMemory();//maxMemory()返回最大可用内存。
        long total_heap_size = Runtime.getRuntime().totalMemory();//totalMemory()返回heap所有可用内存。
        long free_available_size = Runtime.getRuntime().freeMemory();//freeMemory()返回heap剩余未用内存

        // Total heap is the size already allocated, including its free part, so the free part is subtracted.
        // For example, 64 MB in use of max 128 MB gives 50%.
        float used_heap_size_percent = ((float)(total_heap_size - free_available_size) / (float)max_heap_size ) * 100f;
        Log.d("Memory", "Checking memory usage : Max : " + Strings.humanReadableByteCount(max_heap_size, true) + " Used : " + Strings.humanReadableByteCount(total_heap_size, true) + " Free  : " + Strings.humanReadableByteCount(free_available_size, true) + " (" + used_heap_size_percent + "%)");

        // At 80% or more, the image loader's memory cache is cleared.
        if(used_heap_size_percent >= 80f)
        {
            Log.w("Memory", "Memory is running low, trimming");
            ImageLoader.getInstance().clearMemoryCache();
            // These figures were read before the cache was cleared.
            Log.d("Memory", "Trimming finished, Max : " + Strings.humanReadableByteCount(max_heap_size, true) + " Used : " + Strings.humanReadableByteCount(total_heap_size, true) + " Free  : " + Strings.humanReadableByteCount(free_available_size, true) + " (" + used_heap_size_percent + "%)");
        }
    }
}

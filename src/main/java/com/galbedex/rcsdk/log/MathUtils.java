package com.galbedex.rcsdk.log;

/**
 * 数学计算工具类
 */
public class MathUtils {
    public static final int MIN_VALUE = 6;
    public static final int MAX_VALUE = 50;

    /**
     * 估算进度百分比
     * @param value 当前值
     * @param maxValue 最大值
     * @return 范围0-100
     */
    public static int clampedPercent(double value, double maxValue) {
        // The value is capped at maxValue, then scaled over the fixed 6 to 50 range: 28 gives 50,
        // anything at or below 6 gives 0, and with maxValue below 50 the result never reaches 100.
        double v = Math.min(value, maxValue);
        return (int) (normalize(v, MIN_VALUE, MAX_VALUE) * 100);
    }

    /**
     * 标准化到[0,1]范围
     * @param v 当前值
     * @param min 最小值
     * @param max 最大值
     * @return 标准化后的值(0-1)
     */
    public static double normalize(double v, double min, double max) {
        return (clamp(v, min, max) - min) / (max - min);
    }

    /**
     * 数值限制在范围内
     * @param value 原始值
     * @param min 最小值
     * @param max 最大值
     * @return 限制后的值
     */
    public static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * 整数版本值限制
     * @param value 原始值
     * @param min 最小值
     * @param max 最大值
     * @return 限制后的值
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * 计算缩放比例
     * @param value 当前值
     * @param min 最小值
     * @param max 最大值
     * @param offset 缩放系数
     * @return 比例值(0-1)
     */
    public static double scaledRatio(int value, int min, int max, float offset) {
        value = clamp(value, min, max);
        // Each product is truncated to int before subtracting: value 5, min 0, max 10, offset 0.5
        // gives 2 / 5 = 0.4.
        int v = (int) (value * offset) - (int) (min * offset);
        int m = (int) (max * offset) - (int) (min * offset);
        return v * 1.0f / m;
    }
}

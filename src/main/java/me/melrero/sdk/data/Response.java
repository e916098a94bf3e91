/*
 * Generic holder for a JSON reply whose payload sits under data.
 */
package me.melrero.sdk.data;

public class Response<T> {
    public T data;
}

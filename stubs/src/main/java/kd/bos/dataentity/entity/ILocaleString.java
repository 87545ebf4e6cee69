// Stand-in for the Kingdee Cosmic platform interface of this name: a text in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}

/*
 * Paging, keyword search and sort parameters of a list request.
 */
package io.v.nutz.modules.models;

import java.io.Serializable;

public class PageForm implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With these defaults, a request that sets neither value gets the first page of ten rows. Page
     * numbers start at 1.
     */
    private Integer pageNumber = 1;

    private Integer pageSize = 10;

    // 搜索字段名
    private String searchName;

    // 搜索关键字
    private String searchKeyword;

    // 排序字段名
    private String pageOrderName;

    // 排序方式 asc/desc
    private String pageOrderBy = "";

    public Integer getPageNumber() {
        return pageNumber;
    }

    /**
     * Setters store null as given and replace the default, so a bound null pageNumber or pageSize
     * comes back as null from the getter.
     */
    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    public String getPageOrderName() {
        return pageOrderName;
    }

    public void setPageOrderName(String pageOrderName) {
        this.pageOrderName = pageOrderName;
    }

    /**
     * pageOrderBy defaults to an empty string, while pageOrderName defaults to null. An unset sort
     * direction and an unset sort name must therefore be tested differently.
     */
    public String getPageOrderBy() {
        return pageOrderBy;
    }

    public void setPageOrderBy(String pageOrderBy) {
        this.pageOrderBy = pageOrderBy;
    }
}

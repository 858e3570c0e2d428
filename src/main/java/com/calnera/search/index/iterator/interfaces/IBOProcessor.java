/*
 * Contract for producers of business objects from an input of type T: list its physical ids,
 * preselect the objects in a vault, and filter them into beans.
 */
package com.calnera.search.index.iterator.interfaces;

import com.calnera.search.index.iterator.bean.LatticeBean;

import java.util.List;

import matrix.util.MatrixException;

public interface IBOProcessor<T> {

    List<String> buildPhysicalIdsList(T t) throws MatrixException;

    List<LatticeBean> preSelectBusinessObjects(T t, String vault) throws MatrixException;

    List<LatticeBean> filterBO(T t);
}

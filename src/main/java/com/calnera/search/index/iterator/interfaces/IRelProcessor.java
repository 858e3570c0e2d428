/*
 * Contract for producers of relationships from an input of type T: list its physical ids,
 * preselect the connections in a vault, and filter them into beans.
 */
package com.calnera.search.index.iterator.interfaces;

import com.calnera.search.index.iterator.bean.LatticeBean;

import java.util.List;

import matrix.util.MatrixException;

public interface IRelProcessor<T> {

    List<String> buildPhysicalIdsList(T t) throws MatrixException;

    List<LatticeBean> preSelectRels(T t, String vault) throws MatrixException;

    List<LatticeBean> filterRel(T t);
}

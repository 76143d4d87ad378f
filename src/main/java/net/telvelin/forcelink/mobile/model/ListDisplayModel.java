package net.telvelin.forcelink.mobile.model;

// A row of AbstractListController: code, description, sort text, status and type.
public interface ListDisplayModel {

    String getCode();

    String getDescription();

    String getSortCriteria();

    Object getStatus();

    Object getType();
}

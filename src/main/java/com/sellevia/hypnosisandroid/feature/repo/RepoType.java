/*
 * Lists the data sources a repository request can name.
 */
package com.sellevia.hypnosisandroid.feature.repo;

public enum RepoType {
    SQLITE, API
}

Text whose offered name has folders.

H5.offline = true;
